/*
 * An action due a fixed delay after construction, measured on MonotonicClock. remainingMillis goes
 * negative once the due time passes, and actions order by due time.
 */
package com.garvivel.quota.schedule

import com.garvivel.cache.MonotonicClock

abstract class TimedAction protected constructor(private val name: String, millis: Long) : Comparable<TimedAction> {
    private val timeMillis: Long = MonotonicClock.millis() + millis

    abstract fun perform()

    val remainingMillis: Long
        get() = timeMillis - MonotonicClock.millis()

    override fun toString(): String {
        return "TimedAction {name=$name, actionTime=$timeMillis, beforeAction=$remainingMillis}"
    }

    override fun compareTo(other: TimedAction): Int {
        return timeMillis.compareTo(other.timeMillis)
    }
}
