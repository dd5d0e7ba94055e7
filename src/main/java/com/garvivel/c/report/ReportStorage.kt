package com.garvivel.c.report

import com.garvivel.database.ColumnDef
import com.garvivel.database.ColumnType
import com.garvivel.database.DatabaseWrapper
import com.garvivel.database.MigrationCallback
import com.garvivel.database.SchemaManager
import com.garvivel.database.SchemaMigrator
import com.garvivel.model.SyncSession
import com.garvivel.model2.AppLog
import com.garvivel.net.error.HttpRequest2
import com.garvivel.net.error.ResponseHandler
import com.garvivel.net.http.WebUtils
import com.google.gson.stream.JsonWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.sql.SQLException
import java.util.concurrent.TimeUnit

/**
 * Per-profile store of application usage: each report is the time one application was used from
 * a start instant. Reports are sent once and kept for [MAX_AGE_DAYS] days, so today's usage stays known.
 */
class ReportStorage(private val session: SyncSession, private val database: DatabaseWrapper) : Closeable {

    init {
        try {
            // Runs at construction, so every instance has its table; SQL failures come out as
            // IOException.
            SchemaMigrator.migrate(database, 1, ReportSchema)
        } catch (e: SQLException) {
            throw IOException("Report database setup failed", e)
        }
    }

    /**
     * Records that [application] was used for [usedMillis] from [startMillis].
     */
    suspend fun pushReport(application: String, startMillis: Long, usedMillis: Long) {
        // id and sent are not set here, so they take what the schema gives them.
        val row = database.newRow(3)
        row.putString("application", application)
        row.putLong("startTime", startMillis)
        row.putLong("duration", usedMillis)
        // The insert runs on the IO dispatcher; a failure is only logged and the report is lost.
        withContext(Dispatchers.IO) {
            try {
                // The database lock orders this insert with the reads, the trims and the marking
                // of sent rows.
                synchronized(database) { database.insert(TABLE, row) }
            } catch (e: SQLException) {
                AppLog.logger.warnWithCause(e, "usage report insertion failed")
            }
        }
    }

    /**
     * Drops the reports older than [MAX_AGE_DAYS] days.
     */
    suspend fun trimOld() {
        // Example: now minus 30 days, which is 2592000000 ms; a row whose startTime equals the
        // limit stays.
        val limit = session.currentTime() - TimeUnit.DAYS.toMillis(MAX_AGE_DAYS)
        withContext(Dispatchers.IO) {
            try {
                synchronized(database) { database.delete(TABLE, "startTime < ?", arrayOf(limit)) }
            } catch (e: SQLException) {
                AppLog.logger.warnWithCause(e, "usage report trimming failed")
            }
        }
    }

    /**
     * The time [application] was used since [sinceMillis], from the reports still stored.
     */
    fun usedMillis(application: String, sinceMillis: Long): Long {
        var total = 0L
        try {
            synchronized(database) {
                // Sent rows count too; trimOld limits what can be summed to the last 30 days.
                database.queryEachFiltered(TABLE, arrayOf("duration"), "application = ? AND startTime >= ?",
                    arrayOf(application, sinceMillis), null, null) { row -> total += row.getLong(0); true }
            }
        } catch (e: SQLException) {
            // On failure the total summed so far is returned, which may be 0.
            AppLog.logger.warnWithCause(e, "usage report query failed")
        }
        return total
    }

    /** The rows of each upload still waiting for its answer: no other upload takes them. */
    private val pending = HashMap<HttpRequest2, List<Int>>()

    /**
     * Builds the upload of the reports not sent yet and not in another upload, or returns null when
     * there is nothing to send. Once the server accepted them, they are marked as sent.
     */
    fun checkPushWindow(token: String): ResponseHandler<Unit>? {
        val buffer = ByteArrayOutputStream()
        val writer = JsonWriter(OutputStreamWriter(buffer, StandardCharsets.UTF_8))
        val ids = ArrayList<Int>()
        // A new request object on each call also serves as this upload's key in pending.
        val request = HttpRequest2.put(String.format("profiles/%s/reports", session.profileName))
        writer.beginArray()
        synchronized(database) {
            // Ids already in a running upload are skipped, so no report goes out in two uploads at
            // once.
            val taken = pending.values.flatten().toSet()
            database.queryEachFiltered(TABLE, arrayOf("id", "application", "startTime", "duration"),
                "sent = 0", null, null, "id") { row ->
                if (row.getInt(0) in taken) return@queryEachFiltered true
                ids += row.getInt(0)
                writer.beginObject()
                // The JSON id field carries the application name, not the row id.
                writer.name("id").value(row.getString(1))
                // Duration is sent in whole seconds, rounded down: 90500 ms gives 90.
                writer.name("start").value(WebUtils.formatTimestamp(row.getLong(2)))
                writer.name("duration").value(TimeUnit.MILLISECONDS.toSeconds(row.getLong(3)))
                writer.endObject()
                true
            }
            // This is registered under the lock, so a concurrent call sees these ids as taken.
            if (ids.isNotEmpty()) pending[request] = ids
        }
        writer.endArray()
        // Closing flushes the writer into buffer before its bytes are read.
        writer.close()
        // In this case nothing was added to pending, so nothing has to be released.
        if (ids.isEmpty()) return null

        request.setHeader("X-Software-Token", token)
        request.setRawBody(buffer.toByteArray(), "application/json;charset=UTF-8")
        // The handler runs on an accepted answer; after a failed upload, uploadEnded must be
        // called to free its rows.
        return ResponseHandler(request) { _ ->
            try {
                // Only this upload's rows: reports added while it ran stay for the next one.
                val sent = database.newRow(1).apply { putInteger("sent", 1) }
                synchronized(database) { ids.forEach { database.update(TABLE, sent, "id = ?", arrayOf(it)) } }
            } catch (e: SQLException) {
                AppLog.logger.warnWithCause(e, "usage report update failed")
            }
            // Released even when marking failed, so those rows go out with the next upload.
            uploadEnded(request)
        }
    }

    /**
     * The upload of [request] was answered, or failed: its rows that are not marked sent go with the
     * next upload.
     */
    fun uploadEnded(request: HttpRequest2) {
        // This uses the same lock under which checkPushWindow reads pending.
        synchronized(database) { pending.remove(request) }
    }

    override fun close() {
        try {
            database.close()
        } catch (e: IOException) {
            AppLog.logger.warnWithCause(e, "database close error")
        }
    }

    private object ReportSchema : MigrationCallback {
        override fun onCreate(db: DatabaseWrapper, schema: SchemaManager) {
            schema.createTable(TABLE,
                ColumnDef("id", ColumnType.IDENTITY),
                ColumnDef("application", ColumnType.CHAR, 255),
                ColumnDef("startTime", ColumnType.LONG),
                ColumnDef("duration", ColumnType.LONG),
                ColumnDef("sent", ColumnType.INT, 0, null, "0"))
        }

        override fun onUpgrade(db: DatabaseWrapper, schema: SchemaManager, oldVersion: Int) {
        }
    }

    private companion object {
        const val TABLE = "application_usage"
        /**
         * Also bounds how far back usedMillis can see.
         */
        const val MAX_AGE_DAYS = 30L
    }
}
