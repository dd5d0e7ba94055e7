package com.garvivel.profile.sync

import com.garvivel.model2.AppLog
import com.garvivel.model.Stamped
import com.garvivel.model.SyncSession
import com.garvivel.net.error.HttpRequest2
import com.garvivel.net.error.RequestException
import com.garvivel.net.error.ResponseHandler
import com.garvivel.net.http.RestResponse
import com.garvivel.net.http.WebUtils
import java.io.IOException
import java.sql.SQLException

/**
 * Synchronises a session with the remote server and keeps track of the last
 * client and server synchronisation dates.
 */
class ProfileSyncer(private val syncSession: SyncSession, private val onSynced: (List<Stamped>) -> Unit) {

    companion object {
        /**
         * Returns the database key under which we store the last local or remote sync date.
         */
        private fun syncDateKey(client: Boolean): String = if (client) "sync-date.client" else "sync-date.server"

        private fun handleResponse(syncer: ProfileSyncer, response: RestResponse) {
            //Process changes
            if (response.hasBody) {
                // A body that is null or blank yields no changes, so neither the store nor the
                // callback is touched.
                val changes = try {
                    val body = response.body
                    if ((body == null) || (body.isBlank())) emptyList<ExtendedScheduleEntry>()
                    else ChangeParser.parse(body, syncer.syncSession)
                } catch (e: IOException) {
                    // Parse failures surface as RequestException so the response handler reports
                    // them as a failed request.
                    throw RequestException(e)
                } catch (e: WrappedSyncException) {
                    throw RequestException(e)
                }

                // The remote date is written only when changes arrived and the applied maximum is
                // positive. Otherwise the previous date stays, and the next request repeats the
                // same "from".
                if (changes.isNotEmpty()) {
                    //Apply changes to the session
                    val max = ChangeApplier.applyChanges(syncer.syncSession, changes, syncer.onSynced)
                    //Save the max server-side timestamp.
                    if (max > 0) syncer.saveSyncDate(max + 1L, false)
                }
            }
        }
    }


    /**
     * Stores the given date as both the local and the remote synchronisation date.
     */
    fun updateSyncDates(date: Long) {
        // Both keys get the same value. Each write logs its own failure, so one may succeed while
        // the other does not.
        saveSyncDate(date, true)
        saveSyncDate(date, false)
    }

    /**
     * Read either the last local or remote synchronisation date. Returns `null`
     * if there was a database error.
     */
    private fun readLastSyncDate(client: Boolean): Long? {
        return try {
            syncSession.store.getLongOrNull(syncDateKey(client))
        } catch (e: SQLException) {
            // Returning null makes the caller send 0 as "from", which asks for every change again.
            AppLog.logger.warn("failed to read last sync date. Will perform a full sync")
            null
        }
    }


    /**
     * Save either the last local or remote synchronisation date.
     */
    private fun saveSyncDate(date: Long, client: Boolean) {
        try {
            // A failed write is only logged. The old value stays, so the next sync may fetch
            // changes already applied.
            syncSession.store.putLong(syncDateKey(client), date)
        } catch (e: SQLException) {
            AppLog.logger.errorWithCause(e, "Sync Date property save failed. Next sync may produce inconsistencies")
        }
    }


    /**
     * Builds a sync request for the session's profile, sending an empty change list and the
     * last remote synchronisation date, and applying the changes returned by the server.
     */
    fun requestSync(token: String): ResponseHandler<Unit> {
        // The local date is read, but its result is discarded.
        readLastSyncDate(true)

        // With no stored or readable date, 0 requests the full history.
        val remoteSyncDate = readLastSyncDate(false) ?: 0L
        val request = HttpRequest2.put(String.format("profiles/%s/sync", syncSession.profileName))
        request.setHeader("X-Software-Token", token)
        request.addFormField("from", WebUtils.formatTimestamp(remoteSyncDate))
        // The body is always an empty JSON array, so local changes are never sent by this request.
        request.setRawBody("[]".toByteArray(Charsets.UTF_8), "application/json;charset=UTF-8")
        return ResponseHandler(request, { response -> handleResponse(this, response) })
    }


}
