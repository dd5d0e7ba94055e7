/*
 * Runs the Windows service lifecycle, chosen by the first argument. "start", the default when
 * there are no arguments, sets up and runs the server, then shuts PlatformHost down once the
 * server returns. Any other value notifies all cached sessions and then stops the server.
 */
package entrypoint

import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import com.garvivel.desktop.session.PlatformHost
import kotlinx.coroutines.runBlocking
import proguard.annotation.Keep
import proguard.annotation.KeepName

class WindowsController {

    @Keep
    @KeepName
    fun windowsService(args: Array<String>) {
        // Any first argument other than "start" takes the stopping path.
        val opt = if (args.isNotEmpty()) args[0] else "start"
        if ("start" == opt) {
            Service.initialize(Service.getInstance(), false)
            SERVICE_LOGGER.debugWithArgs("Window Service: Start")
            Service.startServer(Service.getInstance())
            PlatformHost.instance.shutdown()
            SERVICE_LOGGER.debugWithArgs("Window Service: Stopped")
        } else {
            SERVICE_LOGGER.debugWithArgs("Window Service: Stopping")

            // collect all sessions
            val sessions = Service.getSyncService(Service.getInstance())?.cache?.values?.toList()

            if (!sessions.isNullOrEmpty()) {
                // we shall await all sessions before returning
                runBlocking {
                    broadcastShutdown(sessions)
                }

                SERVICE_LOGGER.debug("message broadcasted. Can shutdown now")
            }

            // Runs even when there were no sessions to notify.
            Service.stopServer(Service.getInstance())
        }
    }

}
