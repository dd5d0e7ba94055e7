package com.garvivel.desktop.session

import com.garvivel.cache.NativeLibraries
import com.garvivel.expiry.EditionInfo
import com.garvivel.net.report.model.UserEntry
import kotlinx.coroutines.flow.StateFlow
import java.nio.file.Path

abstract class PlatformHost protected constructor(protected val monitor: SessionMonitor) {

    abstract val proxyConfigurator: ProxyConfigurator

    abstract val userSource: SystemUserSourceApi

    abstract val hostName: String

    abstract val hostIdentifier: String

    open fun shutdown() {
    }

    /**
     * The three members below only pass through the state the monitor keeps.
     */
    val sessionName: StateFlow<String?> get() = monitor.sessionName
    val activeFlow: StateFlow<Boolean> get() = monitor.activeFlow
    val runningApplications: Collection<RunningApplication> get() = monitor.runningApplications

    fun setListener(listener: SessionListener?) {
        monitor.setListener(listener)
    }

    fun stopApplication(application: String, userName: String) {
        monitor.stopApplication(application, userName)
    }

    abstract fun isProcessAllowed(application: String, editionInfo: EditionInfo): Boolean

    abstract fun collectInstalledApplications(callback: (Set<UserEntry>) -> Unit)

    abstract fun writeConfig(entries: Map<String, String>, path: Path)

    abstract fun getApplicationDataPath(editionInfo: EditionInfo): Path

    abstract fun launchInstaller(path: Path, productName: String)

    companion object {

        // The native library is loaded before instance is created, because initializers in a
        // companion object run in order; WindowsPlatformHost depends on it.
        init {
            NativeLibraries.loadLibrary("jservice", true)
        }

        @JvmField
        val instance: PlatformHost = WindowsPlatformHost()
    }
}
