package com.garvivel.database

/** The constraint of a [ColumnDef], written after its type by [TableSchema.createTable]. */
enum class Constraint {
    PRIMARY_KEY, UNIQUE, NOT_NULL
}
