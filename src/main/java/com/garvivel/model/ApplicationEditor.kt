package com.garvivel.model

import com.garvivel.quota.schedule.TimeInterval
import com.garvivel.quota.schedule.TimeSettings

/**
 * Applies edits directly to the wrapped profile object; nothing is written to the database here.
 */
class ApplicationEditor(internal val store: ApplicationPolicy) {
    fun setDisplayName(displayName: String?) {
        store.displayName = displayName
    }

    fun setBlocked(blocked: Boolean) {
        store.blocked = blocked
    }

    fun setTimeSettings(timeSettings: TimeSettings) {
        store.timeSettings = timeSettings
    }

    fun setExtraTime(extraTime: TimeInterval?) {
        store.extraTime = extraTime
    }
}
