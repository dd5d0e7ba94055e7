/*
 * Collects two enabled flags, both starting true, over quotas and slots fixed at construction;
 * build turns them into TimeSettings. The slots are cloned on entry and again by TimeSettings, so
 * each built instance has its own copy. Later builds see later flag changes.
 */
package com.garvivel.quota.schedule

import com.garvivel.timing.WeeklyQuota

class TimeSettingsBuilder private constructor(private val quotas: WeeklyQuota, private val ranges: DefaultTimeSlots) {
    private var quotasEnabled: Boolean
    private var rangesEnabled: Boolean

    constructor() : this(WeeklyQuota(), DefaultTimeSlots()) {}

    constructor(quotas: WeeklyQuota, ranges: TimeSlots) : this(quotas, DefaultTimeSlots(ranges)) {}

    init {
        quotasEnabled = true
        rangesEnabled = true
    }

    val isQuotasEnabled: Boolean
        get() = quotasEnabled

    fun setQuotasEnabled(quotasEnabled: Boolean) {
        this.quotasEnabled = quotasEnabled
    }

    val isRangesEnabled: Boolean
        get() = rangesEnabled

    fun setRangesEnabled(rangesEnabled: Boolean) {
        this.rangesEnabled = rangesEnabled
    }

    fun build(): TimeSettings {
        return TimeSettings(quotasEnabled, quotas, rangesEnabled, ranges)
    }
}
