package com.garvivel.desktop.session

import com.garvivel.expiry.EditionInfo
import com.garvivel.net.report.model.UserEntry
import jni.com.xooloo.desktop.windows.SystemEventThread
import jni.com.xooloo.desktop.windows.SystemProxyManager
import jni.com.xooloo.desktop.windows.Utils
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class WindowsPlatformHost : PlatformHost(SystemEventThread()) {

    private val proxyManager = SystemProxyManager()

    override val proxyConfigurator: ProxyConfigurator get() = proxyManager

    override val userSource: SystemUserSourceApi get() = SystemUserSource()

    override val hostIdentifier: String get() = Utils.getHostIdentifier()

    override val hostName: String get() = Utils.getHostName() ?: "<windows>"

    /**
     * The monitor is only ever a SystemEventThread here, because the constructor passes one in; it
     * is terminated before the base shutdown runs.
     */
    override fun shutdown() {
        (monitor as SystemEventThread).terminate()
        super.shutdown()
    }

    /**
     * A process counts as allowed if it is in the ignore list, ends in .tmp, or matches the
     * pattern of the form unins000.exe.
     */
    override fun isProcessAllowed(application: String, editionInfo: EditionInfo): Boolean {
        return ProcessIgnoreList.ignoredProcesses.contains(application)
                || application.endsWith(".tmp")
                || application.matches("win32:unins\\d+\\.exe".toRegex())
    }

    override fun getApplicationDataPath(editionInfo: EditionInfo): Path {
        // When the edition is enabled, data lives in the working directory; otherwise it goes in a
        // per-product folder under the support directory.
        return if (editionInfo.isEnabled)
            Paths.get(".")
        else
            Paths.get(Utils.getApplicationSupportDirectory()).resolve(editionInfo.productName)
    }

    override fun launchInstaller(path: Path, productName: String) {
        val runtime = Runtime.getRuntime()
        runtime.exec(
            arrayOf(
                path.toAbsolutePath().toString(),
                "/SP-",
                "/NOICONS",
                "/VERYSILENT",
                "/FORCECLOSEAPPLICATIONS"
            )
        )
    }

    override fun collectInstalledApplications(callback: (Set<UserEntry>) -> Unit) {
        Utils.collectInstalledPackages(callback)
    }

    /**
     * Every entry goes under one [webservice] section as "key = value", and the file is
     * overwritten. With an empty map, only the header is written.
     */
    override fun writeConfig(map: Map<String, String>, path: Path) {
        val lines = ArrayList<String>(3)
        lines.add("[webservice]")
        map.entries.forEach { entry ->
            lines.add(entry.key + " = " + entry.value)
        }
        Files.write(path, lines, StandardCharsets.UTF_8)
    }
}
