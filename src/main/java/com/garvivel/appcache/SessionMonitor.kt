/*
 * Ties a tracker to one user's current ProfileManager session and builds a ProfileScheduler with
 * time-limit and usage-report callbacks when a loaded session arrives. setSession shuts down the
 * old scheduler before installing a new one, then re-checks that user's running applications.
 * suspend and resume pause and restart the scheduler, and the monitoring flag makes each switch
 * call the scheduler and log only once.
 */
package com.garvivel.appcache

import com.garvivel.c.continuation.ProfileManager
import com.garvivel.profile.schedule.ProfileScheduler
import com.garvivel.expiry.ServiceLogHolder
import com.garvivel.expiry.SyncService
import com.garvivel.desktop.session.PlatformHost
import java.util.concurrent.TimeUnit

class SessionMonitor(
    internal val manager: ApplicationTracker,
    internal val client: SyncService,
    internal val userName: String
) {

    private var session: ProfileManager? = null
    private var monitoring: Boolean = false

    /**
     * SessionTimeLimit reads this to reach usage reports; it is null while no loaded session is
     * set.
     */
    var scheduler: ProfileScheduler? = null
        private set

    fun setSession(value: ProfileManager?) {
        // Setting the same session again only resumes; a different one, including null, shuts the
        // old scheduler down first so two never run.
        if (session != value) {
            scheduler?.shutdown()
            scheduler = null
            monitoring = false
            session = value
            // An unloaded session leaves scheduler null, so later suspend and resume only flip the
            // flag.
            if (value != null && value.isLoaded) {
                val timeLimit = SessionTimeLimit(this)
                val usageReporter = SessionUsageReporter(client, value)
                ProfileScheduler(client.stateHolder, value, timeLimit, usageReporter).apply {
                    setCheckInterval(10L, TimeUnit.MINUTES)
                    scheduler = this
                }
                // Monitoring was just cleared above, so this always resumes the new scheduler and
                // logs once.
                resume()
                // Re-check the applications this user already has running against the new session
                PlatformHost.instance.runningApplications
                    .filter {
                        it.userName == userName
                    }.forEach {
                        if (!manager.shouldStartApplication(it.application, it.instanceId, it.userName)) {
                            PlatformHost.instance.stopApplication(it.application, it.userName)
                        } else {
                            manager.didStartApplication(it.application, it.instanceId, it.userName)
                        }
                    }
            }
        } else {
            resume()
        }
    }

    fun suspend() {
        if (session != null) {
            if (monitoring) {
                ServiceLogHolder.SERVICE_LOGGER.debugWithArgs("suspend monitoring for '{}'", session?.profile?.profile?.displayName)
                scheduler?.pause()
                monitoring = false
            }
        }
    }

    fun resume() {
        if (session != null) {
            if (!monitoring) {
                ServiceLogHolder.SERVICE_LOGGER.debugWithArgs("resume monitoring for '{}'", session?.profile?.profile?.displayName)
                scheduler?.resume()
                monitoring = true
            }
        }
    }

}
