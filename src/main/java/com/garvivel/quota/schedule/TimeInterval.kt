/*
 * A start timestamp in milliseconds plus a length in seconds, compared by both values.
 */
package com.garvivel.quota.schedule

import com.google.common.base.Objects
import java.util.concurrent.TimeUnit

class TimeInterval(val startMillis: Long, val durationSeconds: Int) {
    companion object {
        private val zero = TimeInterval(0L, 0)
    }

    val endMillis: Long
        get() = startMillis + TimeUnit.SECONDS.toMillis(durationSeconds.toLong())

    /**
     * The interval is half-open: start 1000 with 60 s gives endMillis 61000, so 1000 is inside and
     * 61000 is not.
     */
    fun contains(timestamp: Long): Boolean {
        return timestamp < endMillis && startMillis <= timestamp
    }

    override fun hashCode(): Int {
        return Objects.hashCode(startMillis, durationSeconds)
    }

    override fun equals(other: Any?): Boolean {
        return if (other === this) {
            true
        } else if (other !is TimeInterval) {
            false
        } else (durationSeconds == other.durationSeconds && startMillis == other.startMillis)
    }
}
