package com.garvivel.expiry

import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds

/**
 * Flag paired with a deadline measured against System.nanoTime().
 */
class ExpiringValue internal constructor(
    val isPermanent: Boolean,
    valid: Duration,
) {
    /**
     * The deadline is fixed at construction, so time starts counting when the object is built, not
     * when it is read.
     */
    private val deadline: Long = System.nanoTime() + valid.inWholeNanoseconds

    /** Time left. Zero once past the deadline. */
    val remaining: Duration
        get() {
            // Subtracting nanoTime values stays correct across counter wraparound.
            val nanos = deadline - System.nanoTime()
            return if (nanos > 0) nanos.nanoseconds else Duration.ZERO
        }
}
