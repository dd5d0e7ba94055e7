package com.garvivel.desktop.session

import com.google.common.collect.ConcurrentHashMultiset
import com.google.common.collect.Multiset
import com.garvivel.cache.TextChecks
import com.garvivel.expiry.ServiceLogHolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import proguard.annotation.Keep
import proguard.annotation.KeepName

abstract class SessionMonitor {
    private val currentSessionName = MutableStateFlow<String?>(null)
    val sessionName: StateFlow<String?> get() = currentSessionName.asStateFlow()

    /**
     * This is a multiset, so each start of the same application by the same user adds one count,
     * and each stop removes only one.
     */
    private val applications: Multiset<RunningApplication> = ConcurrentHashMultiset.create()
    val runningApplications: Collection<RunningApplication> get() = applications

    private var listener: SessionListener? = null

    fun setListener(listener: SessionListener?) {
        this.listener = listener
    }

    @Keep
    @KeepName
    protected open fun shouldStartApplication(application: String, instanceId: String?, user: String): Boolean {
        val listener = this.listener
        // Starting is allowed when no listener is set. instanceId must not be null whenever a
        // listener is present.
        return listener == null || listener.shouldStartApplication(application, instanceId!!, user)
    }

    @Keep
    @KeepName
    protected open fun didStartApplication(application: String, instanceId: String?, user: String) {
        // The !! throws when the native side gives a null instanceId, and in that case nothing is
        // recorded.
        applications.add(RunningApplication(application, instanceId!!, user))
        this.listener?.didStartApplication(application, instanceId, user)
    }

    @Keep
    @KeepName
    protected open fun didStopApplication(application: String, user: String) {
        // The listener is told only if a matching start was counted, so stop events with no
        // matching start are ignored.
        if (applications.remove(RunningApplication(application, null, user))) {
            listener?.didStopApplication(application, user)
        }
    }

    abstract fun stopApplication(application: String, user: String)

    private var systemSleep: Boolean = false
    private var screenSleep: Boolean = false
    private var screenLocked: Boolean = false

    /**
     * This is created lazily from the current flags, so the first value reflects any events that
     * came before anyone read it.
     */
    private val activeState: MutableStateFlow<Boolean> by lazy { MutableStateFlow<Boolean>(computeActive()) }
    val activeFlow: StateFlow<Boolean> get() = activeState.asStateFlow()

    private fun computeActive() = !(systemSleep || screenSleep || screenLocked)

    private fun publishActive() {
        activeState.value = computeActive()
    }

    @Keep
    @KeepName
    fun onSessionChange(sessionName: String) {
        // A non-empty session name means a new session, so all three flags are cleared and the
        // session is active again. An empty name leaves the flags unchanged.
        if (TextChecks.isNotEmpty(sessionName)) {
            screenLocked = false
            screenSleep = screenLocked
            systemSleep = screenSleep
            publishActive()
        }

        ServiceLogHolder.SERVICE_LOGGER.debugWithArgs("Session change event: '{}'", sessionName)

        currentSessionName.value = sessionName
    }

    @Keep
    @KeepName
    fun onScreenSleepEvent(changed: Boolean) {
        ServiceLogHolder.SERVICE_LOGGER.debugWithArgs("Screen sleep: {}", changed)
        // Each event changes one flag; the session is active only while none of sleep, screen
        // sleep or lock is set.
        screenSleep = changed
        publishActive()
    }

    @Keep
    @KeepName
    fun onScreenLockedEvent(changed: Boolean) {
        ServiceLogHolder.SERVICE_LOGGER.debugWithArgs("Screen locked: {}", changed)
        screenLocked = changed
        publishActive()
    }

    @Keep
    @KeepName
    fun onSystemSleepEvent(changed: Boolean) {
        ServiceLogHolder.SERVICE_LOGGER.debugWithArgs("System sleep: {}", changed)
        systemSleep = changed
        publishActive()
    }
}
