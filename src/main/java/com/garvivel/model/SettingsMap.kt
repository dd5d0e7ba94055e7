package com.garvivel.model

import com.garvivel.quota.schedule.TimeSettings

class SettingsMap(private val values: Map<String, Any?>) {
    val timeSettings: TimeSettings?
        get() = values["timeSettings"] as? TimeSettings

    val size: Int
        get() = values.size

    fun containsKey(key: String): Boolean {
        return values.containsKey(key)
    }
}
