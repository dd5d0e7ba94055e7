package com.garvivel.model

import com.garvivel.quota.schedule.TimeSettings

/**
 * Setter callback that stamps a fixed, non-null TimeSettings onto an application policy.
 */
internal class TimeSettingsSetter(private val timeSettings: TimeSettings) : (ApplicationPolicy) -> Unit {
    override fun invoke(policy: ApplicationPolicy) {
        policy.timeSettings = timeSettings
    }
}
