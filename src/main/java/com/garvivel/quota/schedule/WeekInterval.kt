/*
 * Holds a half-open span of minutes within one week, [start, end), and lets such spans be
 * compared, ordered and printed.
 */
package com.garvivel.quota.schedule

import com.google.common.base.Objects
import com.garvivel.timing.CalendarDays

class WeekInterval(@JvmField val start: Int, @JvmField val end: Int) : Comparable<WeekInterval> {

    /**
     * start lies below the week length and end may equal it, so one interval never wraps past the
     * week's end; Timeline joins such ranges.
     */
    init {
        require(start <= end) { "end time must be greater than start time" }
        require(start in 0..(TimeSettings.MINUTES_IN_WEEK - 1) && end in 0..TimeSettings.MINUTES_IN_WEEK) { "end time must be greater than start time and both must be less than 10080" }
    }

    val duration: Int get() = end - start

    override fun hashCode(): Int {
        return Objects.hashCode(start, end)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        } else if (other !is WeekInterval) {
            return false
        }
        return this.start == other.start && this.end == other.end
    }

    override fun toString(): String {
        return with(StringBuilder()) {
            append("[")
            appendTime(this, start)
            append("; ")
            appendTime(this, end)
            append("[")
            toString()
        }
    }

    /**
     * Orders by start only, so equal starts with different ends compare as 0 yet are not equal.
     * Both values are small and non-negative, so the subtraction cannot overflow.
     */
    override fun compareTo(other: WeekInterval): Int {
        return this.start - other.start
    }

    companion object {
        private fun appendTime(builder: StringBuilder, time: Int) {
            // The day is whole days modulo 7, so an end equal to the week length prints as day 1.
            // Example: 1500 gives day 2 and 1:00.
            builder.append(CalendarDays.fromDayNumber((time / 60 / 24) % 7 + 1)).append(' ')
            val hourMinute = time % (24 * 60)
            builder.append(hourMinute / 60).append(":")
            val minute = hourMinute % 60
            if (minute < 10) {
                builder.append('0')
            }
            builder.append(minute)
        }
    }
}
