// Stand-in for the Windows host's system proxy settings (native code, not in the tree). It keeps the
// proxy settings it is given in memory, for this process only; the Firefox config is left alone.
package jni.com.xooloo.desktop.windows

import com.garvivel.desktop.session.ProxyConfigurator
import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import java.nio.file.Path

class SystemProxyManager : ProxyConfigurator() {

    @Volatile
    var settings: List<Any?> = listOf(null, 0, null, 0)
        private set

    override fun setSystemProxy(httpHost: String?, httpPort: Int, httpsHost: String?, httpsPort: Int) {
        settings = listOf(httpHost, httpPort, httpsHost, httpsPort)
        SERVICE_LOGGER.debugWithArgs("system proxy: {}", settings)
    }

    override fun configureFirefox(firefoxConfigPath: Path, policiesConfigPath: Path, configName: String) {
    }

    override fun removeFirefoxConfig(configName: String) {
    }
}
