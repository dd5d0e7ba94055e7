/*
 * Stores each setting as one row of a two-column table: a unique name and a text value. Every
 * typed write goes through putString, and every read selects only the value column of the row
 * whose name matches. Each access to the database is synchronized on the DatabaseWrapper instance.
 * Most methods catch SQLException, log it and then return null, false or nothing at all.
 */
package com.garvivel.database

import com.garvivel.database.Constraint.UNIQUE
import com.garvivel.database.ColumnType.CHAR
import java.sql.SQLException

/**
 * A trivial key-value store, based on a table of the [DatabaseWrapper] backend.
 * Access to the table is synchronized on the [database] instance.
 *
 * @see MemoryKeyValueStore
 * @see KeyValueStore
 */
open class TableSettings(
    protected val database: DatabaseWrapper,
    val table: String
) : KeyValueStore() {

    /** Creates the database table. */
    fun createTable(schema: SchemaManager) {

        schema.createTable(
            table,

            ColumnDef(
                "name",
                type = CHAR,
                length = 64,
                constraint = UNIQUE
            ),

            ColumnDef(
                "value",
                type = CHAR,
                length = 128
            )

        )
    }

    /**
     * Returns null when no row matches or when the query throws SQLException. Only the value
     * column is selected, so the readers' column index 0 is the value.
     */
    private fun <T> queryValue(key: String, function: (Cursor) -> T?) = try {
        synchronized(database) {
            database.queryFirst(
                table,
                columns = valueColumns,
                selection = "name = ?",
                selectionArgs = arrayOf(key),
                function = { function(it) }
            )
        }
    } catch (e: SQLException) {
        databaseLogger.errorWithCause(e, "failed to fetch value '{}'", key)
        null
    }


    /**
     * Booleans are written as "1" or "0" by putBoolean. Only a missing row or a failed query gives
     * null here.
     */
    override fun getBooleanOrNull(key: String) = queryValue(key, BooleanReader)

    override fun getIntOrNull(key: String) = queryValue(key, IntReader)

    override fun getLongOrNull(key: String) = queryValue(key, LongReader)

    override fun getStringOrNull(key: String) = queryValue(key, StringReader)

    private fun deletePref(key: String) {
        try {
            synchronized(database) {
                database.delete(table, "name = ?", arrayOf(key))
            }
        } catch (e: SQLException) {
            databaseLogger.errorWithCause(e, "error while deleting value {}", key)
        }
    }

    /**
     * JVM monitors are reentrant, so the function may call putString or clear on this same object
     * while the lock is held. Only SQLException is caught and turned into false. Any other
     * exception still ends the transaction without marking it successful, and then leaves this
     * method.
     */
    fun runAtomic(function: () -> Unit): Boolean {
        return try {
            synchronized(database) {
                database.beginTransaction()
                try {
                    function()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }
            true
        } catch (e: SQLException) {
            databaseLogger.errorWithCause(e, "Atomic operation failed")
            false
        }
    }

    fun putBoolean(key: String, value: Boolean) = putString(key, if (value) "1" else "0")

    /**
     * Stores the decimal text, so putLong("k", 42) writes the string "42".
     */
    override fun putLong(key: String, value: Long) = putString(key, value.toString())

    fun putString(key: String, value: String?) {
        // A null or empty value removes the row rather than storing an empty string.
        if (value.isNullOrEmpty()) {
            deletePref(key)
        } else try {
            // The row is built outside the lock and holds two cells, value and name.
            val pref = database.newRow(2)
            pref.putString("value", value)

            synchronized(database) {
                val rowsAffected =
                    database.update(table, pref, "name = ?", arrayOf(key))

                // It appears that there was no previous pref value, let's add a new one.
                if (rowsAffected == 0L) {
                    // The name is added only for the insert. The row sent to update carries only
                    // the value, so the name column is never rewritten.
                    pref.putString("name", key)
                    database.insert(table, pref)
                }
            }
        } catch (e: SQLException) {
            databaseLogger.errorWithCause(e, "failed to set '{}' = {}", key, value)
        }
    }

    fun clear() {
        try {
            synchronized(database) {
                database.deleteAll(table)
            }
        } catch (e: SQLException) {
            databaseLogger.errorWithCause(e, "database cleanup failed")
        }
    }

    companion object {
        /**
         * Shared by every query, so all reads fetch the value column alone.
         */
        private val valueColumns = arrayOf("value")
    }
}
