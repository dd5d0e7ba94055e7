package com.garvivel.appcache

import com.garvivel.model.WebFilterProfile
import com.garvivel.timing.TimeLimit
import com.garvivel.quota.schedule.AccessMode
import com.garvivel.desktop.session.PlatformHost
import java.util.Calendar
import java.util.HashMap

internal class SessionListener(private val owner: SessionMonitor) : TimeLimit<WebFilterProfile>() {

    /**
     * Holds the stop reason per profile id until the platform reports that session's change.
     */
    private val pending = HashMap<String, AccessMode>()

    override fun stopSession(profile: WebFilterProfile, reason: AccessMode) {
        pending[profile.id] = reason
        // The reason is stored before the stop, so the change it causes finds it.
        PlatformHost.instance.stopApplication(profile.id, owner.userName)
    }

    override fun warnSession(profile: WebFilterProfile, reason: AccessMode, computeMinutes: Long) {
    }

    override fun onSessionStarted(id: String, profile: WebFilterProfile?) {
        // Only changes that follow a stop from here notify the listener, each reason at most once.
        pending.remove(id)?.let {
            // Falls back to the reports lookup when no profile comes with the change.
            val name = profile?.displayName ?: owner.client.reports.getName(id)
            owner.manager.notifyListener(owner.userName, id, name, it)
        }
    }

    override fun remainingMinutes(profile: WebFilterProfile, today: Calendar): Int = 0

}
