// Stand-in for the Windows host's session event thread (native code, not in the tree). It reports the
// user running this process as the current session; no other session, screen or sleep event arrives.
package jni.com.xooloo.desktop.windows

import com.garvivel.desktop.session.SessionMonitor

class SystemEventThread : SessionMonitor() {

    init {
        onSessionChange(System.getProperty("user.name") ?: "")
    }

    /** The host stops the application; here the stop is reported back as the host would. */
    override fun stopApplication(application: String, user: String) {
        didStopApplication(application, user)
    }

    fun terminate() {
    }
}
