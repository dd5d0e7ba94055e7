/*
 * Builds DDL strings for creating tables and indexes and for table changes, and sends each one to
 * the driver as a single execute call. Subclasses for a given engine may change only the type
 * names and the length suffix; createTable, addColumns, dropTable and createIndex are final.
 */
package com.garvivel.database

import com.garvivel.database.Constraint.NOT_NULL
import com.garvivel.database.Constraint.PRIMARY_KEY
import com.garvivel.database.Constraint.UNIQUE
import com.garvivel.database.ColumnType.BINARY
import com.garvivel.database.ColumnType.BOOL
import com.garvivel.database.ColumnType.CHAR
import com.garvivel.database.ColumnType.DOUBLE
import com.garvivel.database.ColumnType.IDENTITY
import com.garvivel.database.ColumnType.INT
import com.garvivel.database.ColumnType.LONG
import com.garvivel.database.ColumnType.TEXT

/**
 * An abstract implementation of the [SchemaManager] interface.
 * This class is meant to be subclassed according to database type, by overriding
 * the [sqlType] and [appendLength] methods where needed.
 */
abstract class TableSchema protected constructor(private val driver: SqlDriver) : SchemaManager {

    /**
     * Each column becomes "name TYPE[(len)][ DEFAULT v][ constraint]," in the order given. An
     * empty default string is skipped, as if no default were set.
     */
    final override fun createTable(table: String, vararg columns: ColumnDef) {
        val sb = StringBuilder("CREATE TABLE ")
        sb.append(table).append(" (")
        for (c in columns) {
            sb.append(c.name).append(" ").append(sqlType(c.type))

            appendLength(sb, c)

            c.defaultValue
                ?.takeIf { it.isNotEmpty() }
                ?.let { sb.append(" DEFAULT ").append(it) }

            c.constraint
                ?.let {
                    sb.append(" ")
                    when (it) {
                        PRIMARY_KEY -> sb.append("PRIMARY KEY")
                        UNIQUE -> sb.append("UNIQUE")
                        NOT_NULL -> sb.append("NOT NULL")
                    }
                }

            sb.append(",")
        }
        // Removes the comma after the last column. For example, columns id INT and n INT build
        // "CREATE TABLE t (id INT,n INT)".
        sb.deleteCharAt(sb.length - 1).append(")")
        driver.execute(sb.toString())
    }

    /**
     * Adds "(len)" only when the type reports a length and the length is positive, so a length of
     * 0 adds nothing.
     */
    protected open fun appendLength(sb: StringBuilder, column: ColumnDef) {
        if (column.type.hasLength() && column.length > 0) {
            sb.append("(").append(column.length).append(")")
        }
    }

    protected open fun sqlType(type: ColumnType): String {
        return when (type) {
            // The IDENTITY text already carries NOT NULL, so a NOT_NULL constraint on such a
            // column would appear twice.
            IDENTITY -> "INTEGER NOT NULL AUTOINCREMENT"
            BOOL -> "BOOLEAN"
            INT -> "INT"
            LONG -> "BIGINT"
            DOUBLE -> "DOUBLE"
            CHAR -> "VARCHAR"
            BINARY -> "VARBINARY"
            TEXT -> "TEXT"
        }
    }

    final override fun addColumns(table: String, vararg columns: String) {
        for (column in columns) {
            driver.execute("ALTER TABLE $table DROP COLUMN $column")
        }
    }

    override fun renameTable(oldName: String, newName: String) {
        driver.execute("ALTER TABLE $oldName RENAME TO $newName")
    }

    final override fun dropTable(table: String) {
        driver.execute("DROP TABLE $table")
    }

    final override fun createIndex(indexName: String, unique: Boolean, table: String, vararg columns: String) {
        // With no columns this throws IllegalStateException before any SQL is built.
        check(columns.isNotEmpty())
        val sb = StringBuilder(if (unique) "CREATE UNIQUE INDEX $indexName" else "CREATE INDEX $indexName")

        sb.append(" ON ").append(table).append(" (")

        for (c in columns) {
            sb.append(c).append(",")
        }
        // Removes the trailing comma. For example, unique=true with columns a and b gives "CREATE
        // UNIQUE INDEX i ON t (a,b)".
        sb.deleteCharAt(sb.length - 1)
        sb.append(")")
        driver.execute(sb.toString())
    }
}
