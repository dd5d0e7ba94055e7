/*
 * Declares operations to create, rename, extend, index and drop tables, plus a readable and
 * writable integer schema version.
 */
package com.garvivel.database

interface SchemaManager {

    var version: Int

    fun createTable(name: String, vararg columns: ColumnDef)

    fun renameTable(oldName: String, newName: String)

    fun addColumns(name: String, vararg columns: String)

    fun createIndex(name: String, unique: Boolean, indexName: String, vararg columns: String)

    fun dropTable(name: String)

}
