package com.garvivel.appcache

import com.garvivel.database.ColumnDef
import com.garvivel.database.ColumnType
import com.garvivel.database.Constraint
import com.garvivel.database.DatabaseWrapper
import com.garvivel.database.MigrationCallback
import com.garvivel.database.SchemaManager

/**
 * The name is stored in a 256-character column and the status as the enum ordinal, so reordering
 * InstalledAppStatus changes the meaning of stored rows.
 */
class InstalledAppsSchema : MigrationCallback {
    override fun onCreate(database: DatabaseWrapper, schema: SchemaManager) {
        schema.createTable("installed_apps",
            ColumnDef("identifier", ColumnType.CHAR, 256, Constraint.PRIMARY_KEY),
            ColumnDef("name", ColumnType.CHAR, 256),
            ColumnDef("background", ColumnType.INT),
            ColumnDef("status", ColumnType.INT),
            ColumnDef("date", ColumnType.LONG))
    }

    override fun onUpgrade(database: DatabaseWrapper, schema: SchemaManager, oldVersion: Int) {
        // No upgrades yet
    }
}
