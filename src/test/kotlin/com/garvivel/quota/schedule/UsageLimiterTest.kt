package com.garvivel.quota.schedule

import com.garvivel.timing.Weekday
import com.garvivel.timing.WeeklyQuota
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UsageLimiterTest {
    private val minute = 60_000L

    /**
     * Quotas are in minutes per weekday. Denied hours are an inclusive range of hours counted from
     * Sunday 00:00. The config has no interval.
     */
    private fun limiter(blocked: Boolean = false, quotas: Map<Weekday, Int> = emptyMap(), deniedHours: IntRange? = null): UsageLimiter<TimeConfig> {
        val weekly = WeeklyQuota()
        quotas.forEach { (day, minutes) -> weekly.setCount(day, minutes) }
        val slots = DefaultTimeSlots()
        // The range is inclusive but the slot end is exclusive, so 36..37 becomes set(36, 38),
        // which is Monday 12:00 to 14:00.
        deniedHours?.let { slots.slots.set(it.first, it.last + 1) }
        val built = TimeSettingsBuilder(weekly, slots).build()
        return UsageLimiter(object : TimeConfig {
            override val isEnabled = blocked
            override val settings = built
            override val interval: TimeInterval? = null
        })
    }

    /** 2026-12-07 is a Monday. */
    private fun at(day: Int, hour: Int, minute: Int = 0): Calendar =
        GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(2026, Calendar.DECEMBER, day, hour, minute) }

    @Test
    fun blockedAppIsDeniedAtOnce() {
        // A blocked config is denied at once, even with an hour of quota left.
        val status = limiter(blocked = true, quotas = mapOf(Weekday.Monday to 60)).findBlock(at(7, 10), 0)!!
        assertEquals(AccessMode.Deny, status.mode)
        assertTrue(status.remainingMillis <= 0)
    }

    @Test
    fun quotaDayStartsAtThreeAndUsedTimeIsSubtracted() {
        val monday60 = limiter(quotas = mapOf(Weekday.Monday to 60))
        // Tuesday 01:30 still belongs to Monday's quota day.
        val early = monday60.findBlock(at(8, 1, 30), 0)!!
        assertEquals(AccessMode.Quota, early.mode)
        assertEquals(60 * minute, early.remainingMillis)
        // The second argument is used seconds: 40 * 60 = 2400 s used of a 60-minute quota leaves
        // 20 minutes.
        assertEquals(20 * minute, monday60.findBlock(at(7, 23), 40 * 60)!!.remainingMillis)
        // Using 90 minutes of 60 leaves exactly zero, not a negative remainder.
        assertEquals(0L, monday60.findBlock(at(7, 23), 90 * 60)!!.remainingMillis)
    }

    @Test
    fun zeroMinuteDayIsUnlimited() {
        // Tuesday 03:30 has no quota: the next block is the following Monday 03:00 plus 60 minutes.
        val status = limiter(quotas = mapOf(Weekday.Monday to 60)).findBlock(at(8, 3, 30), 0)!!
        assertEquals(AccessMode.Quota, status.mode)
        // From Tuesday 8th 03:30 to Monday 14th 04:00 is six days and thirty minutes.
        assertEquals(at(14, 4).timeInMillis - at(8, 3, 30).timeInMillis, status.remainingMillis)
        // With no quotas and no ranges there is no block at all.
        assertNull(limiter().findBlock(at(8, 3, 30), 0))
    }

    @Test
    fun earliestOfQuotaAndTimeRangeWins() {
        // 24 + 12 = 36 is Monday 12:00, and the inclusive 37 ends the range at 14:00.
        val mondayNoon = (24 + 12)..(24 + 13) // Monday 12:00-14:00, hours counted from Sunday 00:00
        val quotaFirst = limiter(quotas = mapOf(Weekday.Monday to 60), deniedHours = mondayNoon).findBlock(at(7, 10), 0)!!
        assertEquals(AccessMode.Quota, quotaFirst.mode)
        assertEquals(60 * minute, quotaFirst.remainingMillis)
        // A 180-minute quota would run until 13:00, but the range starts at 12:00, two hours after
        // 10:00.
        val rangeFirst = limiter(quotas = mapOf(Weekday.Monday to 180), deniedHours = mondayNoon).findBlock(at(7, 10), 0)!!
        assertEquals(AccessMode.TimeRange, rangeFirst.mode)
        assertEquals(120 * minute, rangeFirst.remainingMillis)
        val inside = limiter(deniedHours = mondayNoon).findBlock(at(7, 13), 0)!!
        assertEquals(AccessMode.TimeRange, inside.mode)
        assertTrue(inside.remainingMillis <= 0)
    }

    @Test
    fun rangeWrappingIntoSundayStartsOnSaturday() {
        val utc = TimeZone.getTimeZone("UTC")
        val sunday = at(6, 0, 10).timeInMillis
        // Saturday 23:30 to Sunday 01:00, and Saturday 00:00 to Sunday 01:00, in minutes from Sunday 00:00
        assertEquals(at(5, 23, 30).timeInMillis, Timeline(listOf(WeekInterval(0, 60), WeekInterval(10050, 10080))).evaluate(sunday, utc, true).fromMillis)
        // 8640 = 6 * 1440 is Saturday 00:00.
        assertEquals(at(5, 0).timeInMillis, Timeline(listOf(WeekInterval(0, 60), WeekInterval(8640, 10080))).evaluate(sunday, utc, true).fromMillis)
    }
}
