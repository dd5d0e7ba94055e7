// Stand-in for the Windows host's session event thread (native code, not in the tree). It reports the
// user running this process as the current session; no other session, screen or sleep event arrives.
// Application launches are reported only when launchApplication is called (by whoever plays the host).
package jni.com.xooloo.desktop.windows

import com.garvivel.desktop.session.SessionMonitor

class SystemEventThread : SessionMonitor() {

    init {
        onSessionChange(System.getProperty("user.name") ?: "")
        current = this
    }

    /** The host stops the application; here the stop is reported back as the host would. */
    override fun stopApplication(application: String, user: String) {
        didStopApplication(application, user)
    }

    /** A launch as the host reports it, with the application's name: asked first, then started unless refused. */
    fun launchApplication(application: String, name: String, user: String): Boolean =
        shouldStartApplication(application, name, user).also { if (it) didStartApplication(application, name, user) }

    fun terminate() {
    }

    companion object {
        /** The host's event thread, once the host is made. */
        @Volatile
        var current: SystemEventThread? = null
            private set
    }
}
