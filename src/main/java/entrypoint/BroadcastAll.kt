/*
 * Calls shutdownAgent for every session concurrently and returns after all finish; the first
 * failure cancels the rest and is rethrown.
 */
package entrypoint

import com.garvivel.service.control.app.AppSession
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun broadcastAll(sessions: List<AppSession>) = coroutineScope {
    sessions.map { appSession ->
        async {
            shutdownAgent(appSession)
        }
    }.awaitAll()
}
