package com.garvivel.database

import java.sql.SQLException

/**
 * This function reads the schema version, and executes the [callback] to create or upgrade the
 * schema if necessary. An attempt to downgrade to a lower version results in a [SQLException].
 */
fun DatabaseWrapper.migrate(version: Int, callback: MigrationCallback) {
    // Version 0 is reserved to mean that no schema exists yet, so targets must be positive.
    when {
        version <= 0 ->
            throw IllegalArgumentException("version must be a positive integer")

        else -> {
            val schema = getSchema()
            when (val currentVersion = schema.version) {
                0 -> {
                    // brand new database
                    beginTransaction()
                    try {
                        callback.onCreate(this, schema)
                        // The version is written inside the same transaction, so a failing
                        // callback leaves the old version in place.
                        schema.version = version
                        setTransactionSuccessful()
                    } finally {
                        endTransaction()
                    }
                }

                in Int.MIN_VALUE until version -> {
                    // version upgrade detected
                    beginTransaction()
                    try {
                        // Covers every stored version below the target, including negative ones,
                        // all in a single onUpgrade call.
                        callback.onUpgrade(this, schema, currentVersion)
                        schema.version = version
                        setTransactionSuccessful()
                    } finally {
                        endTransaction()
                    }
                }

                // Versions already equal: nothing runs and no transaction is opened.
                version -> return

                else -> {
                    // downgrading not allowed
                    throw SQLException("Downgrading a database is not supported")
                }
            }
        }
    }
}

/** The [migrate] function, as its callers call it. */
object SchemaMigrator {
    @JvmStatic
    fun migrate(database: DatabaseWrapper, version: Int, callback: MigrationCallback) =
        database.migrate(version, callback)
}
