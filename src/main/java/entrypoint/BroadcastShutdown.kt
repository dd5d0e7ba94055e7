/*
 * Runs the shutdown broadcast with a ten-second limit and logs any failure or timeout instead of
 * passing it on.
 */
package entrypoint

import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import com.garvivel.service.control.app.AppSession
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeout

suspend fun broadcastShutdown(sessions: List<AppSession>) {
    SERVICE_LOGGER.debug("broadcast shutdown message")
    try {
        // When the limit expires, the unfinished session calls are cancelled and a
        // TimeoutCancellationException is thrown, which the catch below logs.
        withTimeout(10.seconds) {
            broadcastAll(sessions)
        }
    } catch (e: Throwable) {
        SERVICE_LOGGER.errorWithCause(e, "agent shutdown failure")
    }
}
