/*
 * Supplies the table definitions for a profile database. Its onCreate builds the profile,
 * application and phone-number tables and inserts one profile row keyed by the identifier it was
 * given, using the JVM's default locale and time zone. ProfileStore passes it to
 * SchemaMigrator.migrate with schema version 4. The seeded values go through ProfileStore's locale
 * and time-zone encoders, so they use the same text formats that ProfileStore writes and parses.
 */
package com.garvivel.model

import com.garvivel.database.ColumnDef
import com.garvivel.database.ColumnType
import com.garvivel.database.Constraint
import com.garvivel.database.DatabaseWrapper
import com.garvivel.database.MigrationCallback
import com.garvivel.database.SchemaManager
import java.sql.SQLException
import java.util.Locale
import java.util.TimeZone

internal class SchemaCallback(
    private val profileIdentifier: String,
    private val owner: ProfileStore
) : MigrationCallback {

    override fun onCreate(database: DatabaseWrapper, schema: SchemaManager) {
        // Every table opens with identifier and displayName. columns is reassigned for each table,
        // and the extra columns are appended with the array plus operator and then spread into
        // createTable.
        var columns: Array<ColumnDef> = arrayOf(
            ColumnDef("identifier", ColumnType.CHAR, 255, Constraint.PRIMARY_KEY),
            ColumnDef("displayName", ColumnType.CHAR, 255)
        )
        schema.createTable("profile",
            *(columns + ColumnDef("gender", ColumnType.INT) +
                ColumnDef("birthDate", ColumnType.CHAR, 32) +
                ColumnDef("locale", ColumnType.CHAR, 12) +
                ColumnDef("timezone", ColumnType.CHAR, 64) +
                ColumnDef("webfilterMode", ColumnType.INT) +
                ColumnDef(
                    "downloadFilterEnabled",
                    ColumnType.BOOL
                ))
        )
        columns = arrayOf(
            ColumnDef("identifier", ColumnType.CHAR, 255, Constraint.PRIMARY_KEY),
            ColumnDef("displayName", ColumnType.CHAR, 255),
            ColumnDef("blocked", ColumnType.BOOL)
        )
        // timeSettings is sized 42 bytes and extraTime 12, the latter matching the long plus int
        // that ProfileStore.encodeExtraTime writes.
        schema.createTable("application",
            *(columns + ColumnDef("timeSettings", ColumnType.BINARY, 42) +
                ColumnDef("extraTime", ColumnType.BINARY, 12))
        )
        columns = arrayOf(
            ColumnDef("identifier", ColumnType.CHAR, 255, Constraint.PRIMARY_KEY),
            ColumnDef("displayName", ColumnType.CHAR, 255),
            ColumnDef("blocked", ColumnType.BOOL)
        )
        schema.createTable("phonenumber", *(columns + ColumnDef("label", ColumnType.CHAR, 255)))

        // Create the initial profile row
        val row = database.newRow(3)
        // Only identifier, locale and timezone are given values here; the other profile columns
        // get theirs when ProfileStore.updateProfile or updateFilter writes them.
        row.putString("identifier", profileIdentifier)
        row.putString("locale", ProfileStore.localeToString(Locale.getDefault()))
        row.putString("timezone", ProfileStore.timeZoneToString(TimeZone.getDefault()))
        database.insert("profile", row)
    }

    override fun onUpgrade(database: DatabaseWrapper, schema: SchemaManager, oldVersion: Int) {
        // Each step drops a column that onCreate's tables no longer have, from the versions that had it.
        if (oldVersion < 2)
            schema.addColumns("application", "usedQuota")
        // Errors from dropping this column are swallowed, so an upgrade where the column is
        // already gone does not abort.
        if (oldVersion in 3..4) try {
            schema.addColumns("application", "category")
        } catch (e: SQLException) {
            // a failure to drop the column is ignored
        }
    }
}
