/*
 * Collects column name/value pairs for one row in a HashMap sized by capacity; a later put under
 * the same key replaces the earlier value, and null values are kept as entries. JdbcDatabase reads
 * values directly to build INSERT and UPDATE statements.
 */
package com.garvivel.jdbc

import com.garvivel.database.ValueStore
import java.util.HashMap

class MapValues(capacity: Int) : ValueStore {
    val values: MutableMap<String, Any?> = HashMap(capacity)

    fun size() = values.size

    override fun putString(key: String, value: String?) {
        values[key] = value
    }

    override fun putInteger(key: String, value: Int?) {
        values[key] = value
    }

    override fun putLong(key: String, value: Long?) {
        values[key] = value
    }

    override fun putBoolean(key: String, value: Boolean?) {
        values[key] = value
    }

    override fun putBytes(key: String, value: ByteArray?) {
        values[key] = value
    }
}
