package com.garvivel.database

/** Creates the settings table; upgrades are not implemented. */
class SettingsMigrationCallback(private val settings: DatabaseSettings) : MigrationCallback {
    /**
     * The table is created inside the transaction opened by migrate.
     */
    override fun onCreate(db: DatabaseWrapper, schema: SchemaManager) {
        settings.createTable(schema)
    }

    override fun onUpgrade(db: DatabaseWrapper, schema: SchemaManager, oldVersion: Int) {
        // Any call throws NotImplementedError, so a target version above 1 fails here.
        TODO("v1")
    }
}
