package com.garvivel.model

import com.garvivel.quota.schedule.TimeSettings

/**
 * Same timeSettings getter and setter as TimeSettingsRef, with block bodies.
 */
internal object TimeSettingsAccessor {
    fun get(policy: ApplicationPolicy): TimeSettings? {
        return policy.timeSettings
    }

    fun set(policy: ApplicationPolicy, value: TimeSettings) {
        policy.timeSettings = value
    }
}
