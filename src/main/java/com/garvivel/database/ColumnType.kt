package com.garvivel.database

/** The column types a [ColumnDef] may take; [TableSchema.sqlType] maps each to the engine's SQL. */
enum class ColumnType {
    /**
     * ReportStorage's id column uses IDENTITY, and its inserts never write that column.
     */
    IDENTITY, BOOL, INT, LONG, DOUBLE, CHAR, BINARY, TEXT;

    /** True for the types written with a length, e.g. VARCHAR(64). */
    fun hasLength() = this == CHAR || this == BINARY
}
