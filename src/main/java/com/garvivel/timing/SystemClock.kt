/*
 * Clock backed by the JVM wall clock, in epoch milliseconds.
 */
package com.garvivel.timing

class SystemClock internal constructor() : Clock {
    override fun now(): Long {
        return System.currentTimeMillis()
    }
}
