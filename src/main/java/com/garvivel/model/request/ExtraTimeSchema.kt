/*
 * Defines the extra-time request table for the schema migrator. On creation it makes one table
 * whose rows pair a request (path, date, message and duration) with its response fields, an
 * accepted flag and an isNew flag.
 */
package com.garvivel.model.request

import com.garvivel.database.ColumnDef
import com.garvivel.database.ColumnType.BOOL
import com.garvivel.database.ColumnType.CHAR
import com.garvivel.database.ColumnType.INT
import com.garvivel.database.ColumnType.LONG
import com.garvivel.database.ColumnType.TEXT
import com.garvivel.database.Constraint
import com.garvivel.database.DatabaseWrapper
import com.garvivel.database.MigrationCallback
import com.garvivel.database.SchemaManager

class ExtraTimeSchema : MigrationCallback {

    override fun onCreate(database: DatabaseWrapper, schema: SchemaManager) {
        // The count queries in ExtraTimeStore filter on isNew and date, so renaming those columns
        // breaks them.
        schema.createTable("model_request_extratime",
                ColumnDef("id", INT, Constraint.PRIMARY_KEY),
                ColumnDef("path", CHAR, 255),
                ColumnDef("date", LONG),
                ColumnDef("message", TEXT),
                ColumnDef("duration", INT),
                ColumnDef("responseDate", LONG),
                ColumnDef("responseMessage", TEXT),
                ColumnDef("responseDuration", INT),
                ColumnDef("accepted", BOOL),
                ColumnDef("isNew", BOOL))
    }

    override fun onUpgrade(database: DatabaseWrapper, schema: SchemaManager, oldVersion: Int) {
        TODO("v1")
    }
}
