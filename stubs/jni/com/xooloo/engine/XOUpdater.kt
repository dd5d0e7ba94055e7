// Stand-in for the native list engine's XOUpdater (library "jxol"), which no registry serves.
// The update address is the system property "garvivel.xol.update.url", pointed at a server on this
// machine; without it no update is made. The server is sent "list=white|black" and answers with
// the whole new list in XOFile's format, which replaces the file once it proves valid.
package jni.com.xooloo.engine

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object XOUpdater {

    private const val URL_PROPERTY = "garvivel.xol.update.url"

    private class Update(val file: Long, val body: ByteArrayOutputStream = ByteArrayOutputStream())

    private val handles = AtomicLong()
    private val updates = ConcurrentHashMap<Long, Update>()

    /** A new updater for a list handle; 0 when the list is unknown or no update address is set. */
    @JvmStatic
    fun create(file: Long): Long {
        if (System.getProperty(URL_PROPERTY) == null || XOFile.files[file] == null) return 0
        val handle = handles.incrementAndGet()
        updates[handle] = Update(file)
        return handle
    }

    @JvmStatic
    fun destroy(updater: Long) {
        updates.remove(updater)
    }

    @JvmStatic
    fun getDefaultUpdateURL(): String = System.getProperty(URL_PROPERTY, "")

    @JvmStatic
    fun getRequestParameters(updater: Long): ByteArray? {
        val list = XOFile.files[updates[updater]?.file ?: return null] ?: return null
        return ("list=" + (if (list.mode == 0) "white" else "black")).toByteArray()
    }

    @JvmStatic
    fun step(updater: Long, buffer: ByteArray, size: Int): Boolean {
        val update = updates[updater] ?: return false
        update.body.write(buffer, 0, size)
        return true
    }

    /** Writes the received list over the file and reloads it: code 0 when done, 1 on failure. */
    @JvmStatic
    fun apply(updater: Long): Int {
        val update = updates[updater] ?: return 1
        val list = XOFile.files[update.file] ?: return 1
        val text = update.body.toString(Charsets.UTF_8)
        if (XOFile.parse(text.lines(), list.mode) == null) return 1
        return try {
            val temp = File(list.path.path + ".new").toPath()
            Files.write(temp, text.toByteArray(Charsets.UTF_8))
            Files.move(temp, list.path.toPath(), StandardCopyOption.REPLACE_EXISTING)
            if (XOFile.load(update.file)) 0 else 1
        } catch (e: IOException) {
            1
        }
    }
}
