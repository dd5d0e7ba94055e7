/*
 * Carries out the SqlDriver operations over one JDBC Connection by building SQL text from table,
 * column and clause strings, with every value bound as a positional parameter. Every statement is
 * created by prepare and closed by its caller through use. insert and update read column/value
 * pairs from the MapValues returned by newRow, so they require that concrete type. Queries hand
 * each row to a callback through a ResultSetCursor. Transactions nest by a depth counter and a
 * stack of saved success flags, and only the outermost endTransaction commits or rolls back.
 */
package com.garvivel.jdbc

import com.garvivel.cache.TextChecks
import com.garvivel.database.Cursor
import com.garvivel.database.DatabaseLogger
import com.garvivel.database.SqlDriver
import com.garvivel.database.ValueStore
import java.io.Closeable
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Statement
import java.util.ArrayList
import java.util.Stack

abstract class JdbcDatabase(val connection: Connection) : SqlDriver, Closeable {
    /**
     * JDBC parameter indexes are 1-based, hence i + 1; generated keys are requested only when
     * generateKeys is true.
     */
    private fun prepare(sql: String, generateKeys: Boolean, args: Array<Any?>?): PreparedStatement {
        val statement = connection.prepareStatement(sql, if (generateKeys) Statement.RETURN_GENERATED_KEYS else Statement.NO_GENERATED_KEYS)
        if (!args.isNullOrEmpty())
            try {
                args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
            } catch (cause: Exception) {
                // The caller never receives a statement whose binding failed, so it is closed here
                // before the exception is rethrown.
                statement.close()
                throw cause
            }
        return statement
    }

    override fun execute(sql: String, args: Array<Any?>?) {
        executeUpdate(sql, args)
    }

    /**
     * execute() returns false when the result is an update count, so that count is returned; a
     * statement that yields a result set returns 0.
     */
    private fun executeUpdate(sql: String, args: Array<Any?>?): Int {
        return prepare(sql, false, args).use { statement ->
            if (!statement.execute()) statement.updateCount else 0
        }
    }

    override fun newRow(size: Int): ValueStore = MapValues(size)

    override fun insert(table: String, values: ValueStore): Long {
        val sql = StringBuilder("INSERT INTO $table (")

        var comma = ""
        // Column names and values are collected in one pass over the same entries, so the nth
        // column always lines up with the nth placeholder; {a=1, b=2} gives "INSERT INTO t (a,b)
        // VALUES (?,?)" bound with [1, 2].
        val keys = (values as MapValues).values.entries
        val args = ArrayList<Any?>(values.size())
        keys.forEach { (key, value) ->
            sql.append(comma).append(key)
            args.add(value)
            comma = ","
        }

        sql.append(") VALUES (")
        comma = ""
        args.indices.forEach {
            sql.append(comma).append("?")
            comma = ","
        }
        sql.append(")")

        prepare(sql.toString(), true, args.toTypedArray()).use { statement ->
            val affected = statement.executeUpdate()
            // A row count of zero is treated as failure rather than returning a key.
            if (affected == 0) {
                throw SQLException("insert failed, no rows affected.")
            }
            // A returned key set with no row throws; if the driver returns no key set at all, the
            // method falls through and returns 0.
            statement.generatedKeys?.use { generatedKeys ->
                if (!generatedKeys.next()) {
                    throw SQLException("insert failed, no ID obtained.")
                }
                return generatedKeys.getLong(1)
            }
            return 0
        }
    }

    /**
     * The SET values are bound first and the where args after them, matching the order of the
     * placeholders in the text.
     */
    override fun update(table: String, values: ValueStore, where: String?, args: Array<Any?>?): Long {
        val sql = StringBuilder("UPDATE $table SET ")

        var comma = ""
        val keys = (values as MapValues).values.entries
        val pArgs = ArrayList<Any?>(values.size())
        keys.forEach { (key, value) ->
            sql.append(comma).append(key).append(" = ?")
            pArgs.add(value)
            comma = ","
        }

        // When where fails TextChecks.hasText, its args are dropped too, so every row of the table
        // is updated.
        if (where != null && TextChecks.hasText(where)) {
            sql.append(" WHERE ").append(where)
            if (!args.isNullOrEmpty()) {
                pArgs.addAll(args)
            }
        }

        prepare(sql.toString(), false, pArgs.toTypedArray()).use { statement ->
            val affected = statement.executeUpdate()
            return affected.toLong()
        }
    }

    /**
     * The WHERE clause is skipped for a null or empty where, but args are still bound; the result
     * is the update count from executeUpdate.
     */
    override fun delete(table: String, where: String?, args: Array<Any?>?): Int {
        val sql = StringBuilder("DELETE FROM ").append(table)
        if (!where.isNullOrEmpty()) {
            sql.append(" WHERE ").append(where)
        }

        return executeUpdate(sql.toString(), args)
    }

    override fun queryEachInternal(
        table: String,
        columns: Array<String>,
        where: String?,
        args: Array<Any?>?,
        groupBy: String?,
        orderBy: String?,
        limit: Int,
        function: ((Cursor) -> Boolean)
    ) =
        doSelect(table, columns, where, args, groupBy, orderBy, limit, function)

    /**
     * Builds "SELECT a,b FROM t" plus optional WHERE, GROUP BY and ORDER BY clauses in that order;
     * limit is enforced through maxRows, not through SQL text.
     */
    private fun doSelect(
        table: String,
        columns: Array<String>,
        where: String?,
        args: Array<Any?>?,
        groupBy: String?,
        orderBy: String?,
        limit: Int,
        function: ((Cursor) -> Boolean)
    ): Int {
        val sql = StringBuilder("SELECT ")
        var comma = ""
        columns.forEach { column ->
            sql.append(comma).append(column)
            comma = ","
        }

        sql.append(" FROM ").append(table)

        if (!where.isNullOrEmpty())
            sql.append(" WHERE ").append(where)
        if (!groupBy.isNullOrEmpty())
            sql.append(" GROUP BY ").append(groupBy)
        if (!orderBy.isNullOrEmpty())
            sql.append(" ORDER BY ").append(orderBy)

        prepare(sql.toString(), false, args).use { statement ->
            if (limit > 0)
                // A limit of zero or less leaves maxRows unset, so no row cap applies.
                statement.maxRows = limit

            // n counts rows passed to function, including the one that returned false; a callback
            // that stops on the third row makes the method return 3.
            var n = 0
            // Closing the cursor also closes the statement, which the outer use closes again; a
            // second close of a JDBC Statement has no effect.
            ResultSetCursor(statement.executeQuery()).use { rs ->
                while (rs.next()) {
                    ++n
                    val next = function(rs)
                    if (!next) break
                }
            }

            return n
        }
    }

    /**
     * Keeps each enclosing level's success flag while a nested transaction runs; no JDBC savepoint
     * is created.
     */
    private val savepointStack = Stack<Boolean?>()
    /**
     * null means an inner level ended without success; setTransactionSuccessful cannot raise it
     * back to true, so the outermost end rolls back.
     */
    private var transactionSuccessful: Boolean? = null
    private var transactionDepth = 0

    override fun beginTransaction() {
        connection.autoCommit = false
        // A level's flag is saved only when an outer transaction is already open.
        if (transactionDepth > 0)
            savepointStack.push(transactionSuccessful)
        transactionSuccessful = false
        transactionDepth++
    }

    override fun setTransactionSuccessful() {
        if (transactionSuccessful != null)
            transactionSuccessful = true
    }

    override fun endTransaction() {
        try {
            // Depth 1 is the outermost level, the only one that reaches commit or rollback.
            if (transactionDepth == 1) {
                transactionDepth = 0
                if (transactionSuccessful == true)
                    connection.commit()
                else
                    connection.rollback()
            } else {
                transactionDepth--
                if (transactionSuccessful == true) {
                    // A successful inner level restores the outer level's own flag unchanged.
                    transactionSuccessful = savepointStack.pop()
                } else {
                    // A failed inner level discards the saved flag and marks the outer level as
                    // failed.
                    transactionSuccessful = null
                    savepointStack.pop()
                }
            }
        } finally {
            // Only once the outermost transaction has ended: switching auto-commit on commits.
            if (transactionDepth == 0)
                connection.autoCommit = true
        }
    }

    /**
     * A SQLException from closing is logged and not rethrown.
     */
    override fun close() {
        try {
            connection.close()
        } catch (cause: SQLException) {
            DatabaseLogger.schema.warnWithCause(cause, "error while closing SQL Database")
        }
    }
}
