/*
 * Keeps one Service instance for the process, sets up the JVM and runs a SocketServer. Setup turns
 * on headless mode, configures logging and sets the default locale. There are two entry points:
 * main, for a console launch, where "-d" turns on debug logging, and windowsService, which hands
 * control to WindowsController. The static helpers let the controller set up, start and stop the
 * server and reach its sync context. Setup must come before runServer, because the server is
 * created only inside it.
 */
package entrypoint

import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import com.garvivel.expiry.SocketServer
import com.garvivel.expiry.SyncService
import com.garvivel.logging.LogConfigurator.configureLogging
import java.io.IOException
import java.util.Locale
import proguard.annotation.Keep
import proguard.annotation.KeepApplication
import proguard.annotation.KeepName

@KeepApplication
class Service private constructor() {

    /**
     * Null until runServer creates it, so getSyncService returns null and stopServer does nothing
     * before then.
     */
    private var server: SocketServer? = null

    // Only French, English and Arabic are supported; anything else falls back to French
    private fun defaultLocale(): Locale {
        return try {
            val locale: Locale? = Locale.getDefault()
            val language = locale?.language
            // Only the language is compared, so a supported locale with a region, such as en-US,
            // is kept whole.
            if (locale != null && (language == Locale.FRENCH.language || language == Locale.ENGLISH.language || "ar" == language)) {
                locale
            } else {
                Locale.FRENCH
            }
        } catch (e: Exception) {
            SERVICE_LOGGER.errorWithCause(e, "invalid locale, fallback to FRENCH")
            Locale.FRENCH
        }
    }

    /**
     * Sets the process-wide default locale, so everything that runs after this sees the chosen
     * locale.
     */
    private fun configure(debugMode: Boolean) {
        System.setProperty("java.awt.headless", "true")
        configureLogging(debugMode)
        Locale.setDefault(defaultLocale())
        SERVICE_LOGGER.debug("Default Locale is {}", Locale.getDefault())
    }

    private fun runServer() {
        try {
            server = SocketServer()
            // An IOException from creating or running the server is only logged, so the caller
            // carries on as if the server had ended normally.
            server!!.run()
            SERVICE_LOGGER.debug("server did end running")
        } catch (e: IOException) {
            SERVICE_LOGGER.errorWithCause(e, "server die")
        }
    }

    companion object {

        private val windowsController = WindowsController()
        private val instance = Service()

        @JvmStatic
        @Keep
        @KeepName
        fun windowsService(args: Array<String>) {
            windowsController.windowsService(args)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            // The flag may appear anywhere in args, not only first.
            instance.configure(args.contains("-d"))
            instance.runServer()
        }

        fun initialize(service: Service, debugMode: Boolean) {
            service.configure(debugMode)
        }

        fun getInstance(): Service {
            return instance
        }

        fun startServer(service: Service) {
            service.runServer()
        }

        fun getSyncService(service: Service): SyncService? {
            return service.server?.context
        }

        fun stopServer(service: Service) {
            service.server?.close()
        }
    }

}
