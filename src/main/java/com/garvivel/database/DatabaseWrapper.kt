package com.garvivel.database

import java.io.Closeable

/**
 * Wraps a [SqlDriver] and forwards the database operations to it.
 */
class DatabaseWrapper(private val driver: SqlDriver) : Closeable {

    /**
     * Each call asks the driver again; nothing is cached here.
     */
    fun getSchema(): SchemaManager = driver.getSchema()

    /** Creates a value store, able to hold [columnCount] cell values. */
    fun newRow(columnCount: Int): ValueStore = driver.newRow(columnCount)

    /** Execute an arbitrary SQL operation. */
    fun execute(sql: String, args: Array<Any?>?) = driver.execute(sql, args)

    /**
     * Inserts data in an existing table.
     * @param [table] Name of the existing table.
     * @param [values] The values to insert.
     */
    fun insert(table: String, values: ValueStore) = driver.insert(table, values)

    /**
     * Updates data in an existing table.
     */
    fun update(
        table: String,
        updatedValues: ValueStore,
        whereClause: String?,
        whereArgs: Array<Any?>?
    ): Long = driver.update(table, updatedValues, whereClause, whereArgs)

    /**
     * Deletes all rows from the table.
     */
    fun deleteAll(table: String): Int = delete(table, null, null)

    /**
     * Deletes a number of rows from the table.
     * @param [table] Name of an existing table.
     * @param [whereClause] The SQL clause describing the rows to delete.
     * @param [whereArgs] The arguments to replace all '?' occurrences.
     */
    fun delete(
        table: String,
        whereClause: String?,
        whereArgs: Array<Any?>?
    ): Int = driver.delete(table, whereClause, whereArgs)


    /** Executes the [function] for each record associated to an existing table. */
    fun queryEach(
        table: String,
        columns: Array<String>,
        function: (Cursor) -> Boolean
    ) = queryEachInternal(table, columns, null, null, null, null, 0, function)

    /**
     * Executes the [function] for each record associated to an existing table, optionally applying
     * a filter; basically this method generates a SELECT query and processes the result.
     */
    fun queryEachFiltered(
        table: String,
        columns: Array<String>,
        selection: String?,
        selectionArgs: Array<Any?>?,
        groupBy: String?,
        orderBy: String?,
        function: (Cursor) -> Boolean
    ) = queryEachInternal(table, columns, selection, selectionArgs, groupBy, orderBy, 0, function)

    /**
     * The limit argument is not forwarded: the driver always receives 0 here, whatever the caller
     * passes.
     */
    private fun queryEachInternal(
        table: String,
        columns: Array<String>,
        selection: String?,
        selectionArgs: Array<Any?>?,
        groupBy: String?,
        orderBy: String?,
        limit: Int,
        function: (Cursor) -> Boolean
    ) = driver.queryEachInternal(
        table, columns, selection, selectionArgs, groupBy, orderBy, 0, function
    )

    /**
     * Executes a query, and returns the result of the [function] applied on the first
     * row found, or null if none is found.
     *
     * If no rows are found, [function] is never invoked and the result is null.
     */
    fun <T> queryFirst(
        table: String,
        columns: Array<String>,
        selection: String?,
        selectionArgs: Array<Any?>?,
        function: (Cursor) -> T?
    ): T? {
        // Holds the value from the last invocation of function, and stays null when no row
        // matches.
        var result: T? = null
        queryEachInternal(
            table,
            columns,
            selection,
            selectionArgs,
            groupBy = null,
            orderBy = null,
            0
        ) { cursor ->
            result = function(cursor)
            // Returning false asks the driver to stop after the first row, so function runs at
            // most once.
            false
        }
        return result
    }

    /**
     * Transactions are driven by the caller: changes persist only if setTransactionSuccessful is
     * called before endTransaction.
     */
    fun beginTransaction() {
        driver.beginTransaction()
    }

    fun setTransactionSuccessful() {
        driver.setTransactionSuccessful()
    }

    fun endTransaction() {
        driver.endTransaction()
    }

    /**
     * Closes the underlying driver, so this wrapper must not be used afterwards.
     */
    override fun close() {
        driver.close()
    }
}
