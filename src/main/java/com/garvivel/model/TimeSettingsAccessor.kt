package com.garvivel.model

import com.garvivel.quota.schedule.TimeSettings

/**
 * Same timeSettings getter and setter as TimeSettingsRef, with block bodies.
 */
internal object TimeSettingsAccessor {
    fun get(profile: ApplicationPolicy): TimeSettings? {
        return profile.timeSettings
    }

    fun set(profile: ApplicationPolicy, value: TimeSettings) {
        profile.timeSettings = value
    }
}
