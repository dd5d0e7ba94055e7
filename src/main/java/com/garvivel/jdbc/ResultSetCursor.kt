/*
 * Adapts a JDBC ResultSet to Cursor, turning the 0-based column indexes callers pass into JDBC's
 * 1-based ones, so index 0 reads column 1. next advances to the following row and returns false
 * once none remain; each getter reads the current row.
 */
package com.garvivel.jdbc

import com.garvivel.database.Cursor
import com.garvivel.database.DatabaseLogger
import java.sql.ResultSet
import java.sql.SQLException

/**
 * Cursor over a JDBC [ResultSet]; closing it closes the owning statement.
 *
 * @see Cursor
 */
class ResultSetCursor(
    private val resultSet: ResultSet
) : Cursor {

    /**
     * A SQLException raised while closing is logged and not rethrown.
     */
    override fun close() {
        try {
            resultSet.statement?.close()
        } catch (e: SQLException) {
            DatabaseLogger.schema.warnWithCause(e, "error while closing SQL statement")
        }
    }

    operator fun next(): Boolean {
        return resultSet.next()
    }

    override fun getInt(i: Int): Int {
        return resultSet.getInt(i + 1)
    }

    override fun getIntOrNull(i: Int): Int? {
        // wasNull describes the most recent read, so getInt must run first; a SQL NULL makes
        // getInt return 0, which is turned into null here.
        return getInt(i).takeUnless { resultSet.wasNull() }
    }

    override fun getLong(i: Int): Long {
        return resultSet.getLong(i + 1)
    }

    override fun getBoolean(i: Int): Boolean {
        return resultSet.getBoolean(i + 1)
    }

    override fun getString(i: Int): String? {
        return resultSet.getString(i + 1)
    }

    override fun getBlob(i: Int): ByteArray? {
        return resultSet.getBytes(i + 1)
    }
}
