package com.garvivel.model

import com.garvivel.quota.schedule.TimeSettings

/**
 * Getter and setter pair for timeSettings, usable as a property handler.
 */
internal object TimeSettingsRef {
    fun get(profile: WebFilterProfile): TimeSettings? = profile.timeSettings

    fun set(profile: WebFilterProfile, value: TimeSettings) {
        profile.timeSettings = value
    }
}
