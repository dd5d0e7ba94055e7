package com.garvivel.database

import java.io.Closeable
import java.io.IOException
import java.sql.SQLException

/**
 * The [DatabaseSettings] class (not the [TableSettings]) takes care of initializing the
 * storage table, and of closing the [DatabaseWrapper].
 */
class DatabaseSettings(db: DatabaseWrapper, settings: String) : TableSettings(db, settings),
    Closeable {
    constructor(driver: SqlDriver, settings: String) : this(DatabaseWrapper(driver), settings)

    /**
     * Runs after the TableSettings initialisation, so the table name is already set when migrate
     * calls createTable.
     */
    init {
        @Suppress("ThrowableNotThrown")
        try {
            // create the settings initially, then manage versioning
            database.migrate(1, SettingsMigrationCallback(this))
        } catch (e: SQLException) {
            // SQL failures during creation are wrapped as IOException, matching the Closeable
            // contract of this class.
            throw IOException(e)
        }
    }

    override fun close() {
        database.close()
    }
}
