package com.garvivel.desktop.session

import com.garvivel.expiry.ServiceLogHolder
import com.garvivel.proxy.firefox.FirefoxPrefsWriter
import com.garvivel.proxy.firefox.ProxyConfiguration
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

abstract class ProxyConfigurator {

    /**
     * A null configuration clears both the system proxy and the Firefox config. When it is
     * non-null, the system proxy is set first, so a Firefox failure does not undo it.
     */
    fun applyProxy(configuration: ProxyConfiguration?) {
        if (configuration != null) {
            setSystemProxy(
                configuration.httpHost,
                configuration.httpPort,
                configuration.httpsHost,
                configuration.httpsPort
            )
            try {
                // The prefs and policies are written to temporary files, which configureFirefox
                // then installs under the given config name.
                val prefsFile = Files.createTempFile("ffprx", "cfg")
                val policiesFile = Files.createTempFile("ffprx", "js")
                FirefoxPrefsWriter.writePrefFiles(prefsFile, policiesFile, "digitalcoach.cfg")
                configureFirefox(prefsFile, policiesFile, "digitalcoach.cfg")
            } catch (e: IOException) {
                ServiceLogHolder.SERVICE_LOGGER.warnWithCause(e, "Firefox proxy setting failed")
            }
        } else {
            //Remove
            setSystemProxy(null, 0, null, 0)
            // The same config name used when applying must be used here, or the old config is left
            // in place.
            removeFirefoxConfig("digitalcoach.cfg")
        }
    }

    protected abstract fun setSystemProxy(httpHost: String?, httpPort: Int, httpsHost: String?, httpsPort: Int)

    protected abstract fun configureFirefox(firefoxConfigPath: Path, policiesConfigPath: Path, configName: String)

    protected abstract fun removeFirefoxConfig(configName: String)
}
