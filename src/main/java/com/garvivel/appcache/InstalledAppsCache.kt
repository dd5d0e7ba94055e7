/*
 * Keeps an in-memory map of installed applications, mirrored in a local Derby table, where each
 * entry carries a New, OK or Removed status and a timestamp, and reports pending changes to a
 * server. load must run first: until it succeeds the map is null, so register does nothing,
 * getName returns null and syncWithServer returns null. load reads the table into the map and then
 * has the platform list installed applications, inserting unseen ones as New and marking missing
 * ones Removed. syncWithServer sends every non-OK entry older than its start time and returns a
 * handler that settles those entries in both the table and the map.
 */
package com.garvivel.appcache

import com.garvivel.database.DatabaseWrapper
import com.garvivel.database.SchemaMigrator
import com.garvivel.jdbc.DerbyDatabase
import com.garvivel.net.error.HttpRequest2
import com.garvivel.net.error.ResponseHandler
import com.garvivel.timing.Clock
import com.garvivel.expiry.EditionInfo
import com.garvivel.expiry.ServiceLogHolder
import com.garvivel.desktop.session.PlatformHost
import com.google.gson.stream.JsonWriter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.sql.SQLException

class InstalledAppsCache(path: Path?, private val clock: Clock, private val editionInfo: EditionInfo) {
    private val database: DatabaseWrapper
    /**
     * Null means not loaded; a failed load leaves it null, so load can be called again.
     */
    private var entries: MutableMap<String, CacheEntry>? = null

    /**
     * Opens the database named "applist" and migrates it to schema version 1; a migration
     * SQLException is rethrown as IOException, so construction fails.
     */
    init {
        database = DatabaseWrapper(DerbyDatabase(path?.toFile(), "applist"))
        try {
            SchemaMigrator.migrate(database, 1, InstalledAppsSchema())
        } catch (e: SQLException) {
            throw IOException(e)
        }
    }

    fun load() {
        if (entries == null) {
            try {
                // One timestamp for every insert and removal made by the cleanup pass that
                // follows.
                val now = clock.now()
                val loaded = HashMap<String, CacheEntry>()
                database.queryEach("installed_apps", arrayOf("identifier", "name", "background", "status", "date")
                ) { row ->

                    val appName = row.getString(1)
                    // Column indexes follow the array order: 0 identifier, 1 name, 2 background, 3
                    // status, 4 date. Rows with a blank name or an empty identifier are skipped.
                    val identifier = row.getString(0)
                    if (!appName.isNullOrBlank() && !identifier.isNullOrEmpty()) {
                        // An unknown stored ordinal falls back to OK, so that row is never
                        // reported to the server.
                        val status = StatusFactory.fromOrdinal(row.getInt(3)) ?: InstalledAppStatus.OK
                        loaded[identifier] = CacheEntry(status, row.getLong(4), appName, row.getInt(2))
                    }
                    true
                }
                // Assigned before scheduleCleanup because insertPackage and removePackage read and
                // change this map.
                entries = loaded
                scheduleCleanup(now)
            } catch (sqlException: SQLException) {
                ServiceLogHolder.SERVICE_LOGGER.error("application cache loading failed", sqlException)
            }
        }
    }

    fun close() {
        try {
            database.close()
        } catch (e: IOException) {
            ServiceLogHolder.SERVICE_LOGGER.warnWithCause(e, "database close error")
        }
    }

    fun getName(identifier: String): String? {
        return entries?.get(identifier)?.name
    }

    fun register(identifier: String, name: String?) {
        // Ignored until load has succeeded, and for an empty identifier or name; system packages
        // are never registered. Background is stored as 0.
        if (entries != null && identifier.isNotEmpty() && !name.isNullOrEmpty()) {
            if (!SystemAppChecker.isSystemApp(identifier)) {
                try {
                    insertPackage(identifier, clock.now(), name, 0)
                } catch (sqlException: SQLException) {
                    ServiceLogHolder.SERVICE_LOGGER.errorWithCause(sqlException, "application registration failed !")
                }
            }
        }
    }

    @Throws(SQLException::class)
    private fun purgeRemovedBefore(table: String, cutoff: Long) {
        // Status is compared by ordinal because the table stores the enum ordinal.
        database.delete(table, "status = ? AND date < ?", arrayOf(InstalledAppStatus.Removed.ordinal, cutoff))
    }
    
    fun syncWithServer(token: String): ResponseHandler<Unit>? {
        // The cutoff for this sync: entries dated at or after it are neither sent nor settled by
        // the handler, so an app inserted at 2500 during a sync started at 2000 stays New for the
        // next one.
        val syncStart = System.currentTimeMillis()
        val request = HttpRequest2.put("device/applications")
        // postChanges is true only when the JSON body is longer than the empty array "[]", so with
        // nothing to send no request is built.
        if (postChanges(request, syncStart)) {
            request.setHeader("X-Software-Token", token)
            assert(entries != null)
            // Every cached entry still New marks a first install.
            if (entries!!.values.all { it.status == InstalledAppStatus.New }) {
                request.addFormField("is_first_install", "true")
            }
            return ResponseHandler(request) { _ ->
                try {
                    // Removed rows are purged before markStaleAsOk, which would otherwise turn
                    // them into OK rows.
                    purgeRemovedBefore("installed_apps", syncStart)
                    purgeRemovedBefore("installed_apps", syncStart)
                    markStaleAsOk(syncStart)
                } catch (sqlException: SQLException) {
                    ServiceLogHolder.SERVICE_LOGGER.errorWithCause(sqlException, "Database post request cleanup failed")
                }
                // Applies the same purge and settling to the in-memory map.
                expireEntries(entries, syncStart)
            }
        }
        return null
    }

    @Synchronized
    private fun postChanges(request: HttpRequest2, syncStart: Long): Boolean {
        // Returns false while the cache is not loaded.
        val snapshot = entries ?: return false
        val buffer = ByteArrayOutputStream()
        val writer = JsonWriter(OutputStreamWriter(buffer, StandardCharsets.UTF_8))
        writer.beginArray()
        snapshot.asSequence()
            .filter { (_, entry) ->
            entry.status != InstalledAppStatus.OK && entry.date < syncStart 
        }
                .forEach { (identifier, entry) ->
                    val action = if (entry.status == InstalledAppStatus.Removed) "delete" else "update"
                    writer.beginObject()
                    writer.name("action").value(action)
                    writer.name("id").value(identifier)
                    if (action != "delete") {
                        writer.name("name").value(entry.name)
                    }
                    writer.endObject()
                }
        writer.endArray()
        writer.close()
        val bodySize = if (buffer.size() > 0) {
            request.setRawBody(buffer.toByteArray(), "application/json;charset=UTF-8")
            buffer.size().toLong()
        } else 0L
        // Two bytes is exactly "[]"; one entry makes the body longer, for example
        // [{"action":"delete","id":"x"}].
        return bodySize > 2L
    }

    @Synchronized
    private fun scheduleCleanup(syncTimestamp: Long) {
        // On a first run (empty cache) no set of installed ids is built and nothing is removed.
        val hasExisting = entries?.isNotEmpty() == true
        PlatformHost.instance.collectInstalledApplications { applications ->
            val installedIds = if (hasExisting) HashSet<String>() else null
            applications.forEach { application ->
                val identifier = application.identifier()
                val name = application.name()
                // Applications without an identifier or name are not inserted and not counted as
                // installed.
                if (!identifier.isNullOrEmpty() && !name.isNullOrEmpty()) {
                    try {
                        insertPackage(identifier, syncTimestamp, name, application.background())
                    } catch (sqlException: SQLException) {
                        ServiceLogHolder.SERVICE_LOGGER.warnWithCause(sqlException, "package insertion failed")
                    }
                    // The id is recorded even when insertion failed, so the entry is not treated
                    // as uninstalled.
                    installedIds?.add(identifier)
                }
            }
            // Entries not reported by the platform are removed only when the cache held entries
            // before this pass; ids starting with "win32:" are not removed for being absent.
            if (hasExisting) {
                // iterate over a copy, removePackage may change the map
                entries!!.keys.toTypedArray().asSequence()
                    .filter { (!it.startsWith("win32:") && it !in installedIds!!) || PlatformHost.instance.isProcessAllowed(it, editionInfo) }
                    .forEach { identifier ->
                        try {
                            // Each failure is logged and the loop goes on with the next
                            // identifier.
                            removePackage(identifier, syncTimestamp)
                        } catch (sqlException: SQLException) {
                            ServiceLogHolder.SERVICE_LOGGER.warnWithCause(sqlException, "package removal failed")
                        }
                    }
            }
        }
    }

    @Synchronized
    @Throws(SQLException::class)
    private fun insertPackage(identifier: String, now: Long, name: String, background: Int): Boolean {
        assert(entries != null)
        // Identifiers for which isProcessAllowed returns true are neither stored nor cached.
        if (PlatformHost.instance.isProcessAllowed(identifier, editionInfo)) {
            return false
        }
        var added = false
        val existing = entries!![identifier]
        if (existing != null) {
            // A reinstalled app returns from Removed to OK with a new date; New or OK entries keep
            // their status, date and name.
            if (existing.status == InstalledAppStatus.Removed) {
                updateStatus(identifier, InstalledAppStatus.OK, now)
                existing.updateStatus(InstalledAppStatus.OK, now)
            }
        } else {
            // The row is written before the map is changed, so a failed insert leaves the map
            // untouched.
            database.execute(
                "INSERT INTO installed_apps (identifier, status, date, name, background) VALUES (? , ?, ?, ?, ?)",
                arrayOf(identifier, InstalledAppStatus.New.ordinal, now, name, background)
            )
            entries!![identifier] = CacheEntry(InstalledAppStatus.New, now, name, background)
            added = true
        }
        return added
    }

    @Synchronized
    @Throws(SQLException::class)
    private fun removePackage(identifier: String, now: Long): Boolean {
        assert(entries != null)
        var removed = false
        val entry = entries!![identifier]
        if (entry != null) {
            // A New entry has not yet been settled by a sync, so it is dropped from table and map
            // instead of being reported; an entry already Removed is left as it is.
            if (entry.status == InstalledAppStatus.New) {
                database.delete("installed_apps", "identifier = ?", arrayOf(identifier))
                entries!!.remove(identifier)
            } else if (entry.status == InstalledAppStatus.OK) {
                updateStatus(identifier, InstalledAppStatus.Removed, now)
                entry.updateStatus(InstalledAppStatus.Removed, now)
                removed = true
            }
        }
        return removed
    }

    @Throws(SQLException::class)
    private fun updateStatus(identifier: String, status: InstalledAppStatus, now: Long) {
        database.execute(
            "UPDATE installed_apps SET status = ?, date = ? WHERE identifier = ?",
            arrayOf(status.ordinal, now, identifier)
        )
    }

    @Throws(SQLException::class)
    private fun markStaleAsOk(threshold: Long) {
        // Unlike updateStatus, this keeps each row's date.
        database.execute(
            "UPDATE installed_apps SET status = ? WHERE status != ? AND date < ?",
            arrayOf(InstalledAppStatus.OK.ordinal, InstalledAppStatus.OK.ordinal, threshold)
        )
    }

    private fun expireEntries(entries: MutableMap<String, CacheEntry>?, threshold: Long) {
        if (entries != null) {
            // Drops Removed entries older than the threshold, matching the table purge, then
            // settles the remaining older non-OK entries to OK with their dates kept.
            entries.entries.removeIf { (_, entry) ->
                entry.date < threshold && entry.status == InstalledAppStatus.Removed
            }
            entries.values
                .filter { it.date < threshold && it.status != InstalledAppStatus.OK }
                .forEach { it.updateStatus(InstalledAppStatus.OK, it.date) }
        }
    }
}

private class CacheEntry(var status: InstalledAppStatus, var date: Long, val name: String, private val background: Int) {
    /**
     * Changes the entry in place; the map holds this same object, so no re-put is needed.
     */
    fun updateStatus(newStatus: InstalledAppStatus, newDate: Long) {
        status = newStatus
        date = newDate
    }
}
