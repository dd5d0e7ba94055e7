package com.garvivel.database

/**
 * This interface defines the callback that is invoked by the [migrate] function.
 */
interface MigrationCallback {
    /**
     * Invoked inside a transaction when the stored version is 0, before the new version is
     * written.
     */
    fun onCreate(db: DatabaseWrapper, schema: SchemaManager)
    /**
     * oldVersion is the stored version, always lower than the target version when this is called.
     */
    fun onUpgrade(db: DatabaseWrapper, schema: SchemaManager, oldVersion: Int)
}
