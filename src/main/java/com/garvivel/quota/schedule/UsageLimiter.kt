/*
 * Works out how long until access is blocked, by time range or daily quota, and why. findBlock
 * first moves the check past the policy's own interval when now falls inside it. It then evaluates
 * a Timeline built from the policy settings and, while that range is still ahead, compares it with
 * the time until the day's quota runs out, keeping the nearer one. The Timeline is built lazily
 * and cached; setting policy drops the cache so the next call rebuilds it.
 */
package com.garvivel.quota.schedule

import com.garvivel.timing.CalendarDays
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.min

open class UsageLimiter<T : TimeConfig>(policy: T?) {
    private var timeline: Timeline? = null
    var policy: T? = policy
        set(value) {
            field = value
            timeline = null
        }

    fun findBlock(calendar: Calendar, usedSeconds: Int): AccessStatus? {
        val restriction = policy ?: return null

        val interval = restriction.interval
        // While now is inside the policy interval, the whole check moves to that interval's end;
        // delayMillis is the gap.
        val delayMillis: Long = if (interval != null && interval.contains(calendar.timeInMillis)) {
            interval.endMillis - calendar.timeInMillis
        } else {
            0
        }

        var adjustedCalendar = calendar
        if (delayMillis > 0) {
            adjustedCalendar = calendar.clone() as Calendar
            adjustedCalendar.timeInMillis = calendar.timeInMillis + delayMillis
        }
        // An enabled policy blocks everything and reports Deny; otherwise the cause starts as
        // TimeRange and may become Quota.
        var cause = if(restriction.isEnabled) AccessMode.Deny  else AccessMode.TimeRange
        var rangeDurationMillis: Long? = null
        val rangeSpan = when{
            restriction.isEnabled -> Span.FULL
            restriction.settings.isRangeDenied -> {
                val policy = restriction.settings
                timeline.let { it ?: TimelineFactory.create(policy).also { timeline = it } }
                    .evaluate(adjustedCalendar.timeInMillis, adjustedCalendar.timeZone, true)
            }
            else -> Span.NONE
        }

        // Time from the original moment to the range start: the span was found from the shifted
        // time, so delayMillis is added back. A fromMillis of 0 maps to -1 and Long.MAX_VALUE to
        // no limit.
        var rangeRemaining = when {
            rangeSpan.fromMillis == Long.MAX_VALUE -> Long.MAX_VALUE
            rangeSpan.fromMillis == 0L -> -1
            else -> rangeSpan.fromMillis - adjustedCalendar.timeInMillis + delayMillis }

        // The range has already started or is absent: the block then lasts only until the policy
        // interval ends, if there is one, and the quota is not checked.
        if(rangeRemaining <= 0) {
            if(delayMillis > 0)
            {
                rangeRemaining = delayMillis
            }
        } else if (restriction.settings.isQuotaDenied) {
            val settings = restriction.settings
            // Shadows calendar, so getRemaining reads the shifted time.
            val calendar = adjustedCalendar

            // Returns the millis until the quota runs out, or null when no quota day in the week
            // has a quota.
            fun getRemaining(): Long? {
                // the quota day starts at 3 AM
                var dayNumber = calendar.get(Calendar.DAY_OF_WEEK)
                // Before 3 AM counts as the day before, e.g. day 1 at 01:30 becomes day 7.
                if (calendar.get(Calendar.HOUR_OF_DAY) < 3) {
                    dayNumber = if (dayNumber > 1) dayNumber - 1 else 7
                }
                var day = CalendarDays.fromDayNumber(dayNumber)

                // Today's quota minus the seconds used, never below 0.
                var minRemaining = TimeUnit.MINUTES.toMillis(settings.getQuota(day).toLong())
                if (minRemaining > 0) {
                    if(usedSeconds > 0) {
                        minRemaining -= min(minRemaining, TimeUnit.SECONDS.toMillis(usedSeconds.toLong()))
                    }

                    val rem = calendar.clone() as Calendar
                    with(rem) {
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                        // Moves rem to the next 3 AM. If the quota runs out first, that is the
                        // result: e.g. 60 minutes left at 22:00, with 5 hours to 3 AM, returns 60
                        // minutes.
                        if (get(Calendar.HOUR_OF_DAY) >= 3) {
                            add(Calendar.DAY_OF_MONTH, 1)
                        }
                        set(Calendar.HOUR_OF_DAY, 3)
                        if (minRemaining < timeInMillis - calendar.timeInMillis) {
                            return minRemaining
                        }
                    }
                }

                day = day.next()

                // Otherwise scans the next six quota days for the first with a quota, returning
                // the time to that day's 3 AM plus its quota.
                for(delay in 1 until 7)
                {
                    val quota = TimeUnit.MINUTES.toMillis(settings.getQuota(day).toLong())
                    if(quota > 0)
                    {
                        val dayTime = calendar.clone() as Calendar
                        with(dayTime)
                        {
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                            // Back to the current quota day's 3 AM before adding delay days.
                            if(get(Calendar.HOUR_OF_DAY) < 3)
                            {
                                add(Calendar.DAY_OF_MONTH, -1)
                            }
                            set(Calendar.HOUR_OF_DAY, 3)
                            add(Calendar.DAY_OF_MONTH, delay)
                            return timeInMillis - calendar.timeInMillis + quota
                        }
                    }
                    day = day.next()
                }
                return null
            }

            val remaining = getRemaining()
            if(remaining != null)
            {
                // Shifts back to the original moment and keeps whichever block comes first.
                val newRemaining = remaining + delayMillis
                if(newRemaining < rangeRemaining) {
                    cause = AccessMode.Quota
                    rangeRemaining = newRemaining
                }
            }
        }
        
        // The range length is reported only when the range is the cause.
        if(cause == AccessMode.TimeRange)
        {
            rangeDurationMillis = rangeSpan.durationMillis
        }
        // No range and no quota limit means no block at all.
        if(rangeRemaining == Long.MAX_VALUE) return null

        // The block time counts from the unshifted calendar.
        return AccessStatus(rangeRemaining, cause, delayMillis, calendar.timeInMillis + rangeRemaining, rangeDurationMillis)
    }

}
