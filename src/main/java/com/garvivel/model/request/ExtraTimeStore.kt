/*
 * Opens the extra-time request database for one synced session, migrating its schema to version 1
 * on construction, and answers counts of new requests. An SQL error during setup becomes an
 * IOException, while errors in counting or closing are logged and swallowed.
 */
package com.garvivel.model.request

import com.garvivel.database.DatabaseWrapper
import com.garvivel.database.SchemaMigrator
import com.garvivel.model.SyncSession
import com.garvivel.model2.AppLog.logger
import java.io.Closeable
import java.io.IOException
import java.sql.SQLException

class ExtraTimeStore(private val profile: SyncSession, private val database: DatabaseWrapper) : Closeable {

    init {
        try {
            SchemaMigrator.migrate(database, 1, ExtraTimeSchema())
        } catch (e: SQLException) {
            throw IOException("Sync database setup failed", e)
        }
    }

    override fun close() {
        try {
            this.database.close()
        } catch (e: IOException) {
            logger.warnWithCause(e, "database close error")
        }
    }

    @JvmOverloads
    fun countNewRequests(since: Long? = null): Int {
        try {
            // With since = 1000 the query counts isNew rows whose date is 1000 or later, and null
            // drops the date filter. A missing row or an SQL error gives 0.
            val (where, params) =
                    if (since != null) Pair("isNew AND date >= ?", arrayOf<Any?>(since))
                    else Pair("isNew", null)
            synchronized(this.database) {
                return this.database.queryFirst("model_request_extratime", arrayOf("count(*)"), where, params, CountReader) ?: 0
            }
        } catch (e: SQLException) {
            logger.warnWithCause(e, "get count(*) error")
            return 0
        }
    }

}
