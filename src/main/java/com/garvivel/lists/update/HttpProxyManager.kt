/*
 * Starts and stops a local HTTP proxy whose lifetime follows both an enabled flag and the
 * subscription state kept in ProxyFlags. start loads the list dictionary if needed, schedules a
 * repeating job when the engine option is on, and launches two collector coroutines in a
 * supervisor scope. It then brings the proxy up through updateProxy, or clears the system proxy if
 * nothing changed. updateProxy compares ProxyFlags.isActive with the running server and starts or
 * stops it to match. stopProxy clears the system proxy before shutting the server down and waiting
 * for it.
 */
package com.garvivel.lists.update

import com.garvivel.cache.launchRepeating
import com.garvivel.desktop.session.PlatformHost
import com.garvivel.engine.XOEngine
import com.garvivel.engine.dictionary.createWrapper
import com.garvivel.expiry.ServiceLogHolder
import com.garvivel.expiry.SyncService
import com.garvivel.proxy.firefox.ProxyConfiguration
import com.garvivel.filter.xol.XolListLoader
import java.io.IOException
import java.nio.file.Paths
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HttpProxyManager(internal val settings: SyncService) {

    /**
     * Set when updateProxy creates a server and cleared by stopProxy; the asserts in the private
     * helpers rely on this.
     */
    private var proxyServer: ProxyServer? = null
    internal val flags = ProxyFlags()
    private var scope: CoroutineScope? = null
    private var job: Job? = null

    internal val xolListLoader = XolListLoader(settings.settings)

    fun start() {
        // Load dictionary
        try {
            // Skips the load when the dictionary is already loaded, so calling start again after
            // stop does not reload it.
            if (!xolListLoader.isLoaded) {
                val dictDir = Paths.get("dict").toFile()
                xolListLoader.load(dictDir, createWrapper("com.vendor.app"))
            }
        } catch (e: IOException) {
            ServiceLogHolder.SERVICE_LOGGER.errorWithCause(e, "Resources loading failed")
        }

        if (XOEngine.isJxolEnabled()) {
            job = settings.launchRepeating(1.minutes, 12.hours) { InitScheduleLambda(this).run() }
        }

        // SupervisorJob keeps one failing collector from cancelling the other; stop cancels the
        // whole scope at once.
        scope = CoroutineScope(settings.coroutineContext + SupervisorJob())

        scope?.launch { CollectListsLambda(this@HttpProxyManager).run() }

        scope?.launch { CollectLatestListsLambda(this@HttpProxyManager).run() }

        // Start proxy server
        if (flags.setEnabled(true)) updateProxy() else PlatformHost.instance.proxyConfigurator.applyProxy(null)
    }

    fun stop() {
        scope?.cancel()
        scope = null
        job?.cancel()
        // Stops the server only when disabling turned isActive from true to false and a server
        // exists.
        if (flags.setEnabled(false) && proxyServer != null) stopProxy()
    }

    internal fun updateProxy() {
        if (flags.isActive) {
            assert(proxyServer == null)
            val config = settings.licenseStore.proxyConfig
            if (config.hasHttpProxy()) {
                // Set http proxy settings
                PlatformHost.instance.proxyConfigurator.applyProxy(config)

                // Launch the server
                proxyServer = ProxyServer(config.httpHost!!, config.httpPort, settings, xolListLoader)
                // bind blocks through syncUninterruptibly, so it runs on its own named thread
                // instead of the caller's.
                val thread = Thread({ startProxyServer(config) }, "Http Proxy Thread")
                thread.isDaemon = false
                thread.start()
            }
        } else if (proxyServer != null) {
            stopProxy()
        }
    }

    private fun stopProxy() {
        assert(proxyServer != null)

        // Disable http proxy settings
        PlatformHost.instance.proxyConfigurator.applyProxy(null)

        // Shutdown the server
        val future = proxyServer!!.shutdown()
        // Cleared before waiting on the shutdown future, which may be null, so the field never
        // points at a server that is shutting down.
        proxyServer = null
        future?.awaitUninterruptibly()
    }

    private fun startProxyServer(config: ProxyConfiguration) {
        assert(proxyServer != null)
        ServiceLogHolder.SERVICE_LOGGER.debugWithArgs("Starting http proxy on port {}", config.httpPort)
        proxyServer!!.bind().syncUninterruptibly()
    }
}
