package com.garvivel.quota.schedule

import com.garvivel.cache.Clock

/**
 * Fire time is set once at construction from the clock plus millis; ordering uses that time.
 */
abstract class TimedAction protected constructor(private val name: String, millis: Long) : Comparable<TimedAction> {
    private val timeMillis: Long = Clock.currentTimeMillis() + millis

    abstract fun perform()

    /**
     * Negative once the fire time has passed.
     */
    val remainingMillis: Long
        get() = timeMillis - Clock.currentTimeMillis()

    override fun toString(): String {
        return "TimedAction {name=$name, actionTime=$timeMillis, beforeAction=$remainingMillis}"
    }

    override fun compareTo(other: TimedAction): Int {
        return timeMillis.compareTo(other.timeMillis)
    }
}
