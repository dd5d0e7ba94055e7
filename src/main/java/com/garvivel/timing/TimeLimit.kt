/*
 * Builds, for one session, a stop action and up to two earlier warnings from its access status.
 * Subclasses supply the actual stop and warn behaviour through stopSession and warnSession, which
 * StopTask and WarnTask call when they run.
 */
package com.garvivel.timing

import com.garvivel.cache.MonotonicClock
import com.garvivel.quota.schedule.AccessMode
import com.garvivel.quota.schedule.AccessStatus
import com.garvivel.quota.schedule.QuotaTimer
import com.garvivel.quota.schedule.TimeConfig
import com.garvivel.quota.schedule.TimedAction
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Base rules scheduling a stop action for a session and warnings before it.
 */
abstract class TimeLimit<T : TimeConfig> protected constructor() : TimeRules<T> {

    /**
     * Lead times, in minutes before the stop, at which warnings are created.
     */
    private val warningMinutes = intArrayOf(5, 15)

    override fun onSessionChanged(sessionName: String, session: QuotaTimer<T>) {
        // Do nothing by default.
    }

    override fun scheduleWarnings(sessionTimer: QuotaTimer<T>, warning: AccessStatus?): List<TimedAction> {

        val result : MutableList<TimedAction> = mutableListOf()
        // Without a policy or a status there is nothing to schedule, so an empty list is returned.
        val policy = sessionTimer.policy ?: return result
        if (warning == null) {
            return result
        }

        // A negative remaining time is clamped to zero, so the stop action runs immediately rather
        // than with a negative delay.
        val remainingMillis = max(0L, warning.remainingMillis)
        val mode = warning.mode

        result.add(StopTask(
            remainingMillis,
            this,
            policy,
            mode,
            "stop ${sessionTimer.name}"
        ))
        // With under 3 seconds left, only the stop action is returned and no warnings are added.
        if (remainingMillis < MIN_WARNING_INTERVAL_MILLIS) return result

        val startAtMillis : Long = MonotonicClock.millis()

        // The stop time is taken on the monotonic clock so that WarnTask can work out the real
        // time left when it fires.
        val stopAtMillis : Long = startAtMillis + remainingMillis
        for (minutes in warningMinutes) {
            val millis = TimeUnit.MINUTES.toMillis(minutes.toLong())
            // Each warning is delayed by the remaining time minus its lead time. For example, 20
            // minutes left gives warnings after 15 minutes and after 5 minutes.
            result.add(WarnTask(
                stopAtMillis,
                this,
                policy,
                mode,
                "will stop ${sessionTimer.name}",
                millis = remainingMillis - millis
            ))
            if (millis > remainingMillis) break
        }
        return result
    }

    internal abstract fun stopSession(session: T, mode: AccessMode)
    internal abstract fun warnSession(session: T, mode: AccessMode, remainingMillis: Long)

    companion object {
        private const val MIN_WARNING_INTERVAL_MILLIS = 3000L
    }
}
