package com.garvivel.timing

/**
 * Source of the current time in milliseconds since epoch, used in place of the system clock.
 */
interface Clock {
    /**
     * Returns current date/time in ms since epoch.
     */
    fun now(): Long
}
