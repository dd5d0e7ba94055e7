/*
 * Maps a moment in time to the current or next weekly interval as an absolute Span. Intervals are
 * minute offsets from Sunday 00:00. evaluate turns the load time into such an offset, intervalAt
 * picks the interval that holds or follows it, and evaluate turns that offset back into epoch
 * millis using a Sunday-first calendar. wrappedStart and wrappedEnd join an interval that ends at
 * the week's end with one that starts at minute 0, so a range crossing the week boundary counts as
 * one. The list is read in stored order, so it must be sorted by start.
 */
package com.garvivel.quota.schedule

import com.garvivel.timing.CalendarDays
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class Timeline(intervals: Iterable<WeekInterval>) {
    private val intervals: List<WeekInterval> = intervals.toList()

    /**
     * True when one interval fills the whole week, letting evaluate skip the calendar work.
     */
    private val isWholeWeek: Boolean
        get() = intervals.size == 1 && intervals[0].duration == TimeSettings.MINUTES_IN_WEEK

    fun evaluate(
        loadTimeMillis: Long,
        timeZone: TimeZone?,
        availableIn: Boolean
    ): Span {
        if (intervals.isEmpty()) return Span.NONE

        if (isWholeWeek) return Span.FULL

        val calendar = GregorianCalendar(timeZone ?: TimeZone.getDefault()).apply {
            firstDayOfWeek = Calendar.SUNDAY
            timeInMillis = loadTimeMillis
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val localCalendarDay = CalendarDays.fromCalendar(calendar)
        val localHour = calendar.get(Calendar.HOUR_OF_DAY)
        val localMinute = calendar.get(Calendar.MINUTE)

        // Minutes since the week's start in local time, e.g. dayNumber 2 at 09:20 gives 1440 + 560
        // = 2000.
        val now = (localCalendarDay.dayNumber - 1) * 24 * 60 + localHour * 60 + localMinute
        assert(now < TimeSettings.MINUTES_IN_WEEK)

        val nextInterval = intervalAt(now)

        // At exactly the interval's start, the span begins at the load time itself. Otherwise the
        // start minute, which may be earlier (an interval already running) or later, is rebuilt on
        // the calendar.
        val span = if (nextInterval.start == now) {
            Span(loadTimeMillis, TimeUnit.MINUTES.toMillis(nextInterval.duration.toLong()))
        } else {
            val start = nextInterval.start

            assert(calendar.firstDayOfWeek == Calendar.SUNDAY)

            // start may lie in the previous or in the next week
            val offset: Int
            // A negative start is a wrapped range that began last week, so step back a week and
            // count back from its end. Example: start -90 gives offset 90 and day 7 - 89/1440 = 7,
            // then 1:30, then hour 2 and min 30, then hour 22, so 22:30 on day 7.
            val day = if (start < 0) {
                offset = -start
                calendar.add(Calendar.WEEK_OF_YEAR, -1)
                7 - ((offset - 1) / (60 * 24))
            } else {
                // Starts at or past a full week come from the fast path in intervalAt and fall in
                // the next week.
                offset = if (start >= TimeSettings.MINUTES_IN_WEEK) {
                    calendar.add(Calendar.WEEK_OF_YEAR, 1)
                    start - TimeSettings.MINUTES_IN_WEEK
                } else start
                // For example, offset 2000 gives day 2 and minute 560, which is 09:20.
                offset / (60 * 24) + 1
            }

            calendar.set(Calendar.DAY_OF_WEEK, day)

            val minute = offset % (60 * 24)
            var hour = minute / 60
            var min = minute - hour * 60

            if (start < 0) {
                if (min > 0) {
                    min = 60 - min
                    hour++
                }
                if (hour > 0) {
                    hour = 24 - hour
                }
            }

            calendar.set(Calendar.MINUTE, min)
            calendar.set(Calendar.HOUR_OF_DAY, hour)

            Span(calendar.timeInMillis, TimeUnit.MINUTES.toMillis(nextInterval.duration.toLong()))
        }
        return span
    }

    /**
     * Gives a negative start when this interval begins at minute 0 and the last one ends at the
     * week's end, treating both as one range begun last week.
     */
    private fun wrappedStart(interval: WeekInterval): Int {
        if (interval.start == 0) {
            val last = intervals[intervals.size - 1]
            if (last.end == TimeSettings.MINUTES_IN_WEEK) {
                return last.start - TimeSettings.MINUTES_IN_WEEK
            }
        }
        return interval.start
    }

    /**
     * Mirror of wrappedStart: pushes the end past the week when the first interval starts at
     * minute 0.
     */
    private fun wrappedEnd(interval: WeekInterval): Int {
        if (interval.end == TimeSettings.MINUTES_IN_WEEK) {
            val first = intervals[0]
            if (first.start == 0) {
                return first.end + TimeSettings.MINUTES_IN_WEEK
            }
        }
        return interval.end
    }

    private fun lastInterval(): WeekInterval {
        assert(intervals.isNotEmpty())
        return intervals[intervals.size - 1]
    }

    /**
     * Returns the interval holding minuteInWeek or, failing that, the next to start; its start may
     * lie outside the current week.
     */
    private fun intervalAt(minuteInWeek: Int): WeekSpan {
        assert(intervals.isNotEmpty() && !isWholeWeek)
        // FAST CASE: The last interval ends before the given MIW, in which case the next interval is the first one
        if (lastInterval().end <= minuteInWeek) {
            // Adding a week puts the first interval after now, in the next week.
            val firstInterval = intervals[0]
            return WeekSpan(firstInterval.start + TimeSettings.MINUTES_IN_WEEK, firstInterval.duration)
        }

        // SLOW CASE: We need to find the first interval that contains or starts after the given MIW
        for (interval in intervals) {
            if (interval.start > minuteInWeek) return WeekSpan(
                interval.start,
                minutesBetween(interval.start, wrappedEnd(interval))
            )
            // This interval holds now; its start may be wrapped negative, which evaluate reads as
            // last week.
            if (interval.end > minuteInWeek) {
                val start = wrappedStart(interval)
                return WeekSpan(start, minutesBetween(start, wrappedEnd(interval)))
            }
        }
        throw AssertionError("fast path should have already handle this case")
    }

    companion object {
        /**
         * Adds a week when to comes before from, so a wrapped pair still gets a positive length.
         */
        private fun minutesBetween(from: Int, to: Int): Int {
            val diff = to - from
            return if (diff < 0) {
                diff + TimeSettings.MINUTES_IN_WEEK
            } else diff
        }
    }
}
