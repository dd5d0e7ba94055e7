package com.garvivel.database

import java.io.Closeable

/**
 * Read access to the columns of a query result, used by [DatabaseWrapper.queryEach].
 */
interface Cursor : Closeable {
    /**
     * Indexes refer to positions in the columns array passed to the query.
     */
    fun getInt(index: Int): Int
    fun getIntOrNull(index: Int): Int?
    fun getLong(index: Int): Long
    fun getBoolean(index: Int): Boolean
    fun getString(index: Int): String?
    fun getBlob(index: Int): ByteArray?
}
