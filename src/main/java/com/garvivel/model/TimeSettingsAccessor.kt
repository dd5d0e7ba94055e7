package com.garvivel.model

import com.garvivel.quota.schedule.TimeSettings

/**
 * Same timeSettings getter and setter as TimeSettingsRef, with block bodies.
 */
internal object TimeSettingsAccessor {
    fun get(profile: WebFilterProfile): TimeSettings? {
        return profile.timeSettings
    }

    fun set(profile: WebFilterProfile, value: TimeSettings) {
        profile.timeSettings = value
    }
}
