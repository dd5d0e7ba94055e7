/*
 * Applies time-limit decisions to the user's applications. A stop records its reason in pending
 * and asks the platform to stop the application; when the session later ends, that reason goes to
 * the tracker's listener. Warnings are only logged, and used minutes come from the scheduler's
 * usage store.
 */
package com.garvivel.appcache

import com.garvivel.model.ApplicationPolicy
import com.garvivel.timing.TimeLimit
import com.garvivel.quota.schedule.AccessMode
import com.garvivel.desktop.session.PlatformHost
import com.garvivel.expiry.ServiceLogHolder
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit

internal class SessionTimeLimit(private val owner: SessionMonitor) : TimeLimit<ApplicationPolicy>() {

    /**
     * Keyed by application id, an entry lives only from stopSession to onSessionEnded, so an end
     * with no prior stop notifies no one.
     */
    private val pending = HashMap<String, AccessMode>()

    override fun stopSession(profile: ApplicationPolicy, reason: AccessMode) {
        pending[profile.id] = reason
        PlatformHost.instance.stopApplication(profile.id, owner.userName)
    }

    override fun warnSession(profile: ApplicationPolicy, reason: AccessMode, remainingMillis: Long) {
        // No message on the agent link carries a warning: it is logged.
        ServiceLogHolder.SERVICE_LOGGER.debugWithArgs("'{}' stops in {} s ({})", profile.displayName, remainingMillis / 1000, reason)
    }

    override fun onSessionEnded(id: String, profile: ApplicationPolicy?) {
        // Removing the entry means a given stop notifies at most once, even if the end is reported
        // twice.
        pending.remove(id)?.let {
            val name = profile?.displayName ?: owner.client.reports.getName(id)
            owner.manager.notifyListener(owner.userName, id, name, it)
        }
    }

    /**
     * The minutes the application was used since the quota day began, at 3 AM as in
     * UsageLimiter.findBlock, read from the profile's usage reports.
     */
    override fun usedMinutes(profile: ApplicationPolicy, today: Calendar): Int {
        val dayStart = (today.clone() as Calendar).apply {
            // Before 3 AM the quota day began yesterday: at 01:30 the start becomes 03:00 the day
            // before.
            if (get(Calendar.HOUR_OF_DAY) < 3) add(Calendar.DAY_OF_MONTH, -1)
            set(Calendar.HOUR_OF_DAY, 3)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // With no scheduler, store or reporter, usage counts as 0 minutes.
        val usedMillis = owner.scheduler?.store?.reporter?.usedMillis(profile.id, dayStart.timeInMillis) ?: 0L
        return TimeUnit.MILLISECONDS.toMinutes(usedMillis).toInt()
    }

}
