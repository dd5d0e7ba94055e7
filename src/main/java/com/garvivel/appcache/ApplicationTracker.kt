package com.garvivel.appcache

import com.garvivel.c.continuation.ProfileManager
import com.garvivel.profile.schedule.ProfileScheduler
import com.garvivel.expiry.SyncService
import com.garvivel.desktop.session.PlatformHost
import com.garvivel.desktop.session.SessionListener
import com.garvivel.logging.LoggerHolder
import com.garvivel.cache.TextChecks
import com.garvivel.quota.schedule.AccessMode
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Follows session, screen-lock and profile flows and answers the platform host's application start
 * and stop callbacks, keeping one SessionMonitor per session name.
 */
class ApplicationTracker(internal val context: SyncService) : SessionListener {

    private var currentTracker: SessionMonitor? = null
    private var pendingTimeout: ScheduledFuture<*>? = null
    private val trackers = HashMap<String, SessionMonitor>()
    private var scope: CoroutineScope? = null

    fun start() {
        // A SupervisorJob keeps one failing collector from cancelling the other two; the scope
        // inherits the service's context.
        scope = CoroutineScope(context.coroutineContext + SupervisorJob())
        PlatformHost.instance.setListener(this)
        scope?.launch {
            PlatformHost.instance.sessionName.collect { sessionName ->
                setCurrentTracker(sessionName)
            }
        }
        scope?.launch {
            PlatformHost.instance.activeFlow.collect { active ->
                setActive(active)
            }
        }
        scope?.launch {
            context.observeChanges().collect { profile ->
                forwardEvent(profile)
            }
        }
    }

    /**
     * Cancelling the scope ends all three collectors; the listener is cleared first so no callback
     * arrives after stop.
     */
    fun stop() {
        pendingTimeout = null
        PlatformHost.instance.setListener(null)
        scope?.cancel()
        scope = null
    }

    /**
     * The previous tracker is always suspended before switching, so at most one monitor runs; a
     * null or empty name leaves none current.
     */
    private fun setCurrentTracker(sessionName: String?) {
        currentTracker?.suspend()
        currentTracker = null
        if (sessionName != null && TextChecks.isNotEmpty(sessionName)) {
            // Monitors are created once per name and reused, so state survives switching away and
            // back.
            currentTracker = trackers.computeIfAbsent(sessionName) { name -> SessionMonitor(this, context, name) }
        }
    }

    /**
     * The flow carries the active state: true (neither locked nor asleep) resumes the tracker and
     * false suspends it; with no current tracker the value is dropped.
     */
    private fun setActive(isActive: Boolean) {
        if (currentTracker != null) {
            if (isActive) {
                currentTracker!!.resume()
            } else {
                currentTracker!!.suspend()
            }
        }
    }

    /**
     * Profile changes reach only the current tracker; they are lost while no session is current.
     */
    internal fun forwardEvent(profileManager: ProfileManager?) {
        if (currentTracker != null) {
            currentTracker!!.setSession(profileManager)
        }
    }

    /**
     * Synchronized with the other host callbacks so checks and acquire/release on a monitor do not
     * interleave.
     */
    @Synchronized
    override fun shouldStartApplication(applicationId: String, proposedName: String?, sessionName: String): Boolean {
        // An empty or missing proposed name falls back to the name recorded in reports; the result
        // is recorded again below.
        val applicationName =
            if (proposedName == null || proposedName.isEmpty()) context.reports.getName(applicationId) else proposedName
        LoggerHolder.logger.trace("shouldStartApplication({}, {}, {})", applicationId, applicationName, sessionName)
        context.reports.register(applicationId, applicationName)

        // 1. Look for the appropriate tracker
        val tracker = getTracker(sessionName)
        // Sessions without a monitor are never restricted.
        return if (tracker != null) {

            // 2. Check if access should be allowed
            val profile = tracker.store.profile
            val config = profile?.getApplication(applicationId)
            // A present result carries the AccessMode that denied the launch; the host is then
            // told not to start it.
            val deniedBy = tracker.start(applicationId, config)
            if (deniedBy.isPresent) {
                // The configured name takes precedence over the reported one for the notification.
                val localizedName = if (config != null) config.displayName else context.reports.getName(applicationId)
                notifyListener(sessionName, applicationId, localizedName, deniedBy.get())
                false
            } else {
                true
            }
        } else {
            // no tracker so just allowed to run
            true
        }
    }

    /**
     * Lookup only; unlike setCurrentTracker this never creates a monitor.
     */
    private fun getTracker(sessionName: String): ProfileScheduler? {
        return if (sessionName in trackers) {
            trackers[sessionName]!!.scheduler
        } else {
            null
        }
    }

    @Synchronized
    override fun didStartApplication(applicationId: String, proposedName: String?, sessionName: String) {
        val applicationName =
            if (proposedName == null || proposedName.isEmpty()) context.reports.getName(applicationId) else proposedName
        LoggerHolder.logger.trace("didStartApplication({}, {}, {})", applicationId, applicationName, sessionName)
        val tracker = getTracker(sessionName)
        if (tracker != null) {
            LoggerHolder.logger.trace("did start application: {} ({})", applicationId, sessionName)
            val profile = tracker.store.profile
            tracker.acquire(applicationId, profile?.getApplication(applicationId))
        }
    }

    @Synchronized
    override fun didStopApplication(applicationId: String, sessionName: String) {
        LoggerHolder.logger.trace("didStopApplication({}, {})", applicationId, sessionName)
        val tracker = getTracker(sessionName)
        if (tracker != null) {
            LoggerHolder.logger.trace("did stop application: {} ({})", applicationId, sessionName)
            tracker.release(applicationId)
        }
    }

    fun notifyListener(sessionName: String, applicationId: String, applicationName: String?, reason: AccessMode) {
        LoggerHolder.logger.trace("Notify {}: {}", sessionName, applicationName)
        // The cache is keyed by lower-cased session name, using the default locale.
        val session = context.cache[sessionName.lowercase(Locale.getDefault())]
        // applicationName is asserted non-null here, so callers must resolve a name first.
        session?.onAppKilled(sessionName, applicationId, applicationName!!, reason)
    }
}
