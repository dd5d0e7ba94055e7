/*
 * Measures how long a named item runs between resume and suspend calls. takeUsage hands that time
 * out in chunks and restarts the count without losing a running state. The timer also holds a
 * sorted list of timed actions, which nextAction walks. It keeps at most one pending delayed
 * coroutine job, which scheduleAfter replaces and cancelSchedule drops.
 */
package com.garvivel.quota.schedule

import com.google.common.base.Stopwatch
import com.google.common.base.Ticker
import com.garvivel.cache.CoroutineLaunchers
import com.garvivel.timing.TimeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.time.Duration.Companion.milliseconds

/**
 * Tracks active time with a Stopwatch; resumedAtMillis holds the timestamp of the first resume since
 * the last takeUsage, 0 meaning none yet.
 */
class QuotaTimer<T : TimeConfig>(policy: T?, val name: String, private var resumedAtMillis: Long, ticker: Ticker = Ticker.systemTicker()) : UsageLimiter<T>(policy)
{
    private val stopwatch = Stopwatch.createUnstarted(ticker)
    private var actions: List<TimedAction> = emptyList()
    var level = 1

    private var timeoutJob : Job? = null

    fun suspend() {
        if (stopwatch.isRunning) {
            stopwatch.stop()
        } else {
            TimeManager.log.warn("Trying to suspend a application already suspended: {}", name)
        }
    }

    fun resume(timestamp: Long) {
        if (!stopwatch.isRunning) {
            // The first resume after a reset records the given timestamp
            if (resumedAtMillis == 0L) {
                resumedAtMillis = timestamp
            }
            stopwatch.start()
        } else {
            TimeManager.log.warn("Trying to resume a application already running: {}", name)
        }
    }

    fun takeUsage(timestamp: Long): UsageRecord {
        if (resumedAtMillis == 0L) {
            return UsageRecord.empty()
        }
        val elapsedMillis = stopwatch.elapsed(TimeUnit.MILLISECONDS)
        // When no time has been measured, nothing is reset, so the same start timestamp carries
        // into the next call.
        if (elapsedMillis <= 0) {
            return UsageRecord.empty()
        }
        val record = UsageRecord(resumedAtMillis, elapsedMillis)
        // The running state must be read before reset, since reset stops the stopwatch; a running
        // timer is then restarted from timestamp. Example: resumed at 1000 with 5000 ms elapsed,
        // takeUsage(6000) returns (1000, 5000) and the next chunk starts at 6000.
        val isRunning = stopwatch.isRunning
        stopwatch.reset()
        resumedAtMillis = 0L
        if (isRunning) {
            resume(timestamp)
        }
        return record
    }

    fun setActions(list: List<TimedAction>?) {
        if (list != null) {
            val newList: MutableList<TimedAction> = ArrayList(list)
            // Actions are sorted by due time through TimedAction.compareTo, so nextAction can walk
            // them in order.
            newList.sort()
            this.actions = newList
        } else {
            this.actions = emptyList()
        }
    }

    @Synchronized
    fun scheduleAfter(
        scope: CoroutineScope,
        action: suspend ()->Unit,
        delayMillis: Long,
    ) {
        // Cancelling first keeps a single pending job per timer, and a negative delay is clamped
        // to zero.
        timeoutJob?.cancel()
        timeoutJob = CoroutineLaunchers.launchDelayed(scope, max(0L, delayMillis).milliseconds, action)
    }

    @Synchronized
    fun cancelSchedule() {
        timeoutJob?.cancel()
        timeoutJob = null
    }

    /**
     * With previous, returns the action after it, or null if previous is last or absent; without
     * previous, the first action whose time has not passed.
     */
    fun nextAction(previous: TimedAction?): TimedAction? {
        if (actions.isEmpty()) {
            return null
        }
        if (previous != null) {
            // indexOf relies on equals, which TimedAction does not override, so previous must be
            // the same instance.
            val index = actions.indexOf(previous)
            return if (index >= 0 && index < actions.size - 1) {
                actions[index + 1]
            } else {
                null
            }
        }
        for (action in actions) {
            if (action.remainingMillis >= 0) {
                return action
            }
        }
        return null
    }
}
