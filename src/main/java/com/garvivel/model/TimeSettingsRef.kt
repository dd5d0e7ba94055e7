package com.garvivel.model

import com.garvivel.quota.schedule.TimeSettings

/**
 * Getter and setter pair for timeSettings, usable as a property handler.
 */
internal object TimeSettingsRef {
    fun get(profile: ApplicationPolicy): TimeSettings? = profile.timeSettings

    fun set(profile: ApplicationPolicy, value: TimeSettings) {
        profile.timeSettings = value
    }
}
