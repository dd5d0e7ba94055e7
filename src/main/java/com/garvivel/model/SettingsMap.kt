package com.garvivel.model

import com.garvivel.quota.schedule.TimeSettings

class SettingsMap(private val values: Map<String, Any?>) {
    val timeSettings: TimeSettings?
        get() = values["timeSettings"] as? TimeSettings

    val size: Int
        get() = values.size

    /**
     * The value under the key, cast to the type the caller expects.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> value(key: String): T? = values[key] as T?

    fun containsKey(key: String): Boolean {
        return values.containsKey(key)
    }
}
