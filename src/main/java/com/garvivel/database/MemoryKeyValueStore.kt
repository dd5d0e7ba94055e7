/*
 * Keeps every value in a HashMap held only by this instance. Each getter returns a value only when
 * its stored type matches, so after putLong("k", 5L), getIntOrNull("k") gives null because a boxed
 * Long is not an Int.
 */
package com.garvivel.database

/**
 * An in-memory, non-persistent storage implementation.
 */
class MemoryKeyValueStore : KeyValueStore() {
    private val values = HashMap<String, Any>()

    override fun getBooleanOrNull(key: String) = (values[key] as? Boolean)

    override fun getIntOrNull(key: String) = (values[key] as? Int)

    override fun getLongOrNull(key: String) = (values[key] as? Long)

    override fun getStringOrNull(key: String) = (values[key] as? String)

    override fun putLong(key: String, value: Long) {
        value?.let {
            values[key] = it
        } ?: run {
            values.remove(key)
        }
    }
}
