/*
 * Engine contract that DatabaseWrapper forwards each call to. Transactions run as
 * beginTransaction, then setTransactionSuccessful, then endTransaction in a finally block, as
 * migrate and TableSettings.runAtomic do.
 */
package com.garvivel.database

/**
 * A database engine abstraction.
 * @see DatabaseWrapper
 */
interface SqlDriver {
    fun getSchema(): SchemaManager
    fun newRow(columnCount: Int): ValueStore
    /**
     * The callback gets a Cursor for each row. DatabaseWrapper.queryFirst returns false from it
     * after reading one row.
     */
    fun queryEachInternal(
        table: String,
        columns: Array<String>,
        selection: String?,
        selectionArgs: Array<Any?>?,
        groupBy: String?,
        orderBy: String?,
        limit: Int,
        function: (Cursor) -> Boolean
    ): Int

    fun insert(table: String, values: ValueStore): Long
    fun update(
        table: String,
        updatedValues: ValueStore,
        whereClause: String?,
        whereArgs: Array<Any?>?
    ): Long

    fun delete(table: String, whereClause: String?, whereArgs: Array<Any?>?): Int
    fun execute(sql: String, args: Array<Any?>?)
    fun beginTransaction()
    fun setTransactionSuccessful()
    fun endTransaction()
    fun close()
}
