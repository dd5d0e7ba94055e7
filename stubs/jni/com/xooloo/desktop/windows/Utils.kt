// Stand-in for the Windows host's utility calls (native code, not in the tree): this machine's name and
// identifier, the per-user application-support folder, and the applications installed here (the
// desktop entries of /usr/share/applications).
package jni.com.xooloo.desktop.windows

import com.garvivel.net.report.model.UserEntry
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID

object Utils {

    @JvmStatic
    fun getHostName(): String? = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()

    /** The machine id when the system has one, else an id made from the host name. */
    @JvmStatic
    fun getHostIdentifier(): String {
        val machineId = Paths.get("/etc/machine-id")
        if (Files.isReadable(machineId)) return Files.readString(machineId).trim()
        return UUID.nameUUIDFromBytes((getHostName() ?: "").toByteArray()).toString()
    }

    @JvmStatic
    fun getApplicationSupportDirectory(): String =
        System.getenv("XDG_DATA_HOME") ?: Paths.get(System.getProperty("user.home"), ".local", "share").toString()

    @JvmStatic
    fun collectInstalledPackages(callback: (Set<UserEntry>) -> Unit) {
        val entries = File("/usr/share/applications").listFiles { f -> f.name.endsWith(".desktop") }.orEmpty()
            .mapNotNull { f ->
                val name = f.readLines().firstOrNull { it.startsWith("Name=") }?.substringAfter('=')
                name?.let { UserEntry(f.name.removeSuffix(".desktop"), it, 0) }
            }
        callback(entries.toSet())
    }
}
