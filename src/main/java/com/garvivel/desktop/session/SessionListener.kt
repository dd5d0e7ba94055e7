package com.garvivel.desktop.session

/**
 * Callbacks about applications starting and stopping in user sessions; the monitor calls them from
 * the methods of the same names.
 */
interface SessionListener {
    fun shouldStartApplication(application: String, instanceId: String?, user: String): Boolean
    fun didStartApplication(application: String, instanceId: String?, user: String)
    fun didStopApplication(application: String, user: String)
}
