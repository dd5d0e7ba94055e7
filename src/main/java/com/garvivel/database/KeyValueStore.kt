/*
 * Abstract key-value contract: each typed getter falls back to its default only when the matching
 * OrNull lookup yields null, so a missing key and an unreadable one look the same. Only longs have
 * a writer here; subclasses may add more.
 */
package com.garvivel.database

/**
 * A simple key-value store.
 *
 * @see TableSettings
 * @see MemoryKeyValueStore
 */
abstract class KeyValueStore {
    abstract fun getBooleanOrNull(key: String): Boolean?
    fun getBoolean(key: String, defValue: Boolean) = getBooleanOrNull(key) ?: defValue

    abstract fun getIntOrNull(key: String): Int?
    fun getInt(key: String, defValue: Int) = getIntOrNull(key) ?: defValue

    abstract fun getLongOrNull(key: String): Long?
    fun getLong(key: String, defValue: Long) = getLongOrNull(key) ?: defValue

    abstract fun getStringOrNull(key: String): String?
    fun getString(key: String, defValue: String) = getStringOrNull(key) ?: defValue

    abstract fun putLong(key: String, value: Long)
}
