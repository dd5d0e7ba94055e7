package com.garvivel.jdbc

import com.garvivel.database.ColumnDef
import com.garvivel.database.ColumnType
import com.garvivel.database.Constraint
import com.garvivel.database.DatabaseWrapper
import com.garvivel.database.MigrationCallback
import com.garvivel.database.SchemaManager
import com.garvivel.database.SchemaMigrator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.sql.SQLException

class DerbyDatabaseTest {
    @TempDir
    lateinit var dir: File

    private val upgrades = ArrayList<Int>()

    private val callback = object : MigrationCallback {
        override fun onCreate(db: DatabaseWrapper, schema: SchemaManager) =
            schema.createTable("item", ColumnDef("id", ColumnType.CHAR, 32, Constraint.PRIMARY_KEY))

        override fun onUpgrade(db: DatabaseWrapper, schema: SchemaManager, oldVersion: Int) {
            upgrades += oldVersion
        }
    }

    /**
     * Each call opens a new connection on the same file, so whatever a later call sees was written
     * to disk.
     */
    private fun open() = DatabaseWrapper(DerbyDatabase(File(dir, "settings.db"), "settings"))

    private fun DatabaseWrapper.count() = queryFirst("item", arrayOf("count(*)"), null, null) { it.getInt(0) }

    @Test
    fun outerRollbackDropsTheCommittedInnerTransaction() = open().use { db ->
        SchemaMigrator.migrate(db, 1, callback)
        // An inner commit only counts if the outermost transaction is also marked successful.
        db.beginTransaction()
        try {
            db.beginTransaction()
            try {
                db.insert("item", db.newRow(1).apply { putString("id", "inner") })
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } finally {
            db.endTransaction() // the outer one was never marked successful
        }
        // The inner insert was rolled back together with the outer transaction.
        assertEquals(0, db.count())
    }

    @Test
    fun versionIsKeptUpgradedOnceAndNeverDowngraded() {
        // The first run, at version 1, goes through onCreate and not onUpgrade.
        open().use { SchemaMigrator.migrate(it, 1, callback) }
        open().use { db ->
            SchemaMigrator.migrate(db, 3, callback)
            // Migrating to the stored version again changes nothing and records no upgrade.
            SchemaMigrator.migrate(db, 3, callback)
            // A target lower than the stored version is refused.
            assertThrows<SQLException> { SchemaMigrator.migrate(db, 2, callback) }
        }
        assertEquals(listOf(1), upgrades)
    }

    @Test
    fun groupByIsAppliedAndAUniqueIndexRefusesDuplicates(): Unit = open().use { db ->
        SchemaMigrator.migrate(db, 1, callback)
        db.insert("item", db.newRow(1).apply { putString("id", "a") })
        db.insert("item", db.newRow(1).apply { putString("id", "b") })
        val counts = ArrayList<Int>()
        // Grouped by id, two distinct ids give two rows of count 1; without grouping there would
        // be one row of 2.
        db.queryEachFiltered("item", arrayOf("count(*)"), null, null, "id", null) { counts += it.getInt(0); true }
        assertEquals(listOf(1, 1), counts)

        db.getSchema().createTable("tag", ColumnDef("name", ColumnType.CHAR, 32))
        db.getSchema().createIndex("tag_name", true, "tag", "name")
        db.insert("tag", db.newRow(1).apply { putString("name", "x") })
        // The unique index rejects the second "x".
        assertThrows<SQLException> { db.insert("tag", db.newRow(1).apply { putString("name", "x") }) }
    }
}
