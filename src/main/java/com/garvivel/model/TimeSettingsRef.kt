/*
 * Reads a policy's timeSettings, which may be null, and writes only non-null values to it.
 */
package com.garvivel.model

import com.garvivel.quota.schedule.TimeSettings

internal object TimeSettingsRef {
    fun get(policy: ApplicationPolicy): TimeSettings? = policy.timeSettings

    fun set(policy: ApplicationPolicy, value: TimeSettings) {
        policy.timeSettings = value
    }
}
