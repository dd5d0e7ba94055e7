/*
 * Keeps the timed sessions of a TimeManager over ApplicationPolicy in step with one profile's
 * store. At construction a coroutine collects the store's profileFlow and hands each batch of
 * stamped changes to syncProfiles. syncProfiles keeps only changes whose repository belongs to
 * this store's profile and writes the new or cleared policy into any existing session. It
 * reschedules that session only while the scheduler is running. timeZone derives the scheduling
 * zone from the currently loaded profile.
 */
package com.garvivel.profile.schedule

import com.garvivel.timing.Clock
import com.garvivel.timing.TimeManager
import com.garvivel.timing.TimeRules
import com.garvivel.timing.UsageReporter
import com.garvivel.c.continuation.ProfileManager
import com.garvivel.model.ApplicationChanges
import com.garvivel.model.ApplicationPolicyChange
import com.garvivel.model.Stamped
import com.garvivel.model.ApplicationPolicy
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Schedule manager for the elements of the profile.
 */
class ProfileScheduler @JvmOverloads constructor(
    clock: Clock,
    val store: ProfileManager,
    timeRules: TimeRules<ApplicationPolicy>,
    reporter: UsageReporter<ApplicationPolicy>? = null
) : TimeManager<ApplicationPolicy>(clock, timeRules, reporter) {

    init {
        // launch is called without a receiver, so it runs in the scope this TimeManager subclass
        // provides, and collection lasts as long as that scope.
        launch {
            store.profileFlow.collect { changes ->
                syncProfiles(this@ProfileScheduler, changes)
            }
        }
    }

    override fun timeZone(): TimeZone {
        // The not-null assertion throws if the store has no loaded profile when a time zone is
        // first needed.
        val session = store.profile!!
        // The JVM default zone is passed in for resolveTimeZone to use.
        return session.profile.resolveTimeZone(TimeZone.getDefault())
    }

    companion object {

        /**
         * Pushes changed applications of this profile to their sessions and
         * reschedules those sessions while the scheduler is running.
         */
        @JvmStatic
        fun syncProfiles(scheduler: ProfileScheduler, stamped: List<Stamped>) {
            for (change in stamped) {
                if (change is ApplicationPolicyChange) {
                    // Changes from other profiles' repositories are ignored, even if an id matches
                    // a local session.
                    if (change.repository.profileName == scheduler.store.profileName) {
                        val policy = change.newItem
                        val running = scheduler.isRunning
                        // Policies with no existing session are skipped; no session is created
                        // here.
                        scheduler.findSession(policy.id)?.let { session ->
                            if (change.isChanged(ApplicationPolicy::timeSettings) ||
                                change.isChanged(ApplicationPolicy::extraTime)) {
                                // Only edits to timeSettings or extraTime reach the session, so
                                // other field edits leave session.policy as it was.
                                session.policy = policy
                                if (running)
                                    // When the scheduler is stopped, the policy is still stored
                                    // and takes effect on the next run.
                                    scheduler.rescheduleSession(session, scheduler.calendarNow())
                            }
                        }
                    }
                } else if (change is ApplicationChanges) {
                    if (change.repository.profileName == scheduler.store.profileName) {
                        // One calendar snapshot serves every add and remove in this batch, so all
                        // of them reschedule against the same instant.
                        val usageCal = scheduler.calendarNow()
                        val running = scheduler.isRunning
                        // A null added or removed list counts as empty.
                        for (policy in change.added ?: emptyList()) {
                            scheduler.findSession(policy.id)?.let { session ->
                                session.policy = policy
                                if (running) scheduler.rescheduleSession(session, usageCal)
                            }
                        }
                        for (policy in change.removed ?: emptyList()) {
                            scheduler.findSession(policy.id)?.let { session ->
                                session.policy = null
                                if (running) scheduler.rescheduleSession(session, usageCal)
                            }
                        }
                    }
                }
            }
        }
    }
}
