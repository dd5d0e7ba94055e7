/*
 * Holds weekly quota counts and time slots, each with its own enabled flag. Each deny check
 * combines a flag with the state of its data, and isAllowed requires both checks to be false.
 * Iteration and toString walk the slot runs through the TimeSlots iterator.
 */
package com.garvivel.quota.schedule

import com.google.common.base.Objects
import com.garvivel.timing.Weekday
import com.garvivel.timing.WeeklyQuota

class TimeSettings : Iterable<WeekInterval> {
    private val quotasEnabled: Boolean
    private val quotas: WeeklyQuota
    private val rangesEnabled: Boolean
    private val ranges: TimeSlots

    // The default settings share the default slots instead of copying them
    constructor() {
        quotasEnabled = true
        rangesEnabled = true
        ranges = TimeSlots.DEFAULT
        quotas = WeeklyQuota()
    }

    /**
     * ranges is cloned through the TimeSlots copy constructor, so later changes to the argument do
     * not reach these settings. quotas goes through the WeeklyQuota constructor.
     */
    constructor(quotasEnabled: Boolean, quotas: WeeklyQuota, rangesEnabled: Boolean, ranges: TimeSlots) {
        this.quotasEnabled = quotasEnabled
        this.quotas = WeeklyQuota(quotas)
        this.rangesEnabled = rangesEnabled
        this.ranges = TimeSlots(ranges)
    }

    val isQuotasEnabled: Boolean
        get() = quotasEnabled

    val isRangesEnabled: Boolean
        get() = rangesEnabled

    val isAllowed: Boolean
        get() = !this.isRangeDenied && !this.isQuotaDenied

    /**
     * True when quotas are enabled and quotas.allZero() is false.
     */
    val isQuotaDenied: Boolean
        get() = quotasEnabled && !quotas.allZero()

    fun hasQuotas(): Boolean {
        return quotas.allZero()
    }

    fun getQuota(type: Weekday): Int {
        return quotas.countFor(type)
    }

    /**
     * True when ranges are enabled and at least one slot bit is set; isRangeOpen below checks the
     * bits without the flag.
     */
    val isRangeDenied: Boolean
        get() = rangesEnabled && !ranges.slots.isEmpty()

    val isRangeOpen: Boolean
        get() = ranges.slots.isEmpty()

    /**
     * Returns the held TimeSlots itself, not a copy.
     */
    fun getRanges(): TimeSlots {
        return ranges
    }

    override fun hashCode(): Int {
        return Objects.hashCode(rangesEnabled, quotasEnabled, quotas, ranges)
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is TimeSettings) {
            false
        } else if (rangesEnabled != other.rangesEnabled) {
            false
        } else if (quotasEnabled != other.quotasEnabled) {
            false
        } else if (quotas != other.quotas) {
            false
        } else {
            ranges == other.ranges
        }
    }

    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("TimeSettings: \n")
        builder.append("quotas (").append(quotasEnabled).append(") : { ")
        // Writes one count per Weekday value, in enum order, each followed by a comma.
        for (d in Weekday.values()) {
            builder.append(quotas.countFor(d)).append(", ")
        }
        builder.append("}\n")
        builder.append("ranges (").append(rangesEnabled).append(") : {\n")
        for (interval in this) {
            builder.append(interval).append("\n")
        }
        builder.append("}\n")
        return builder.toString()
    }

    /**
     * Delegates to TimeSlotIterator, whose remove throws, so these settings cannot be altered
     * through iteration.
     */
    override fun iterator(): MutableIterator<WeekInterval> {
        return ranges.iterator()
    }

    companion object {
        const val MINUTES_IN_WEEK = 7 * 24 * 60

        private val DEFAULT = TimeSettings()
    }
}
