package com.garvivel.model

import com.garvivel.quota.schedule.TimeInterval
import com.garvivel.quota.schedule.TimeSettings

/**
 * Applies edits directly to the wrapped application policy; nothing is written to the database
 * here.
 */
class ApplicationEditor(internal val policy: ApplicationPolicy) {
    fun setDisplayName(displayName: String?) {
        policy.displayName = displayName
    }

    fun setBlocked(blocked: Boolean) {
        policy.blocked = blocked
    }

    fun setTimeSettings(timeSettings: TimeSettings) {
        policy.timeSettings = timeSettings
    }

    fun setExtraTime(extraTime: TimeInterval?) {
        policy.extraTime = extraTime
    }
}
