/*
 * Handles one session during the shutdown broadcast by calling its requestProxyConfiguration.
 */
package entrypoint

import com.garvivel.service.control.app.AppSession

suspend fun shutdownAgent(session: AppSession) {
    session.requestProxyConfiguration()
}
