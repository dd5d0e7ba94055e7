package com.garvivel.cache

object MonotonicClock {
    /**
     * Only differences are meaningful, because nanoTime has an arbitrary origin.
     */
    @JvmStatic
    fun millis(): Long = System.nanoTime() / 1000000
}
