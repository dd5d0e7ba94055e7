package com.garvivel.database

/**
 * Common interface for storing column values by column name.
 */
interface ValueStore {
    /**
     * A null value stores SQL NULL for that column rather than skipping it.
     */
    fun putString(columnName: String, value: String?)
    fun putInteger(columnName: String, value: Int?)
    fun putLong(columnName: String, value: Long?)
    fun putBoolean(columnName: String, value: Boolean?)
    fun putBytes(columnName: String, value: ByteArray?)
}
