package com.garvivel.proxy.firefox

/**
 * The proxy the host is pointed at. The same local proxy relays HTTP and, through CONNECT, HTTPS.
 */
class ProxyConfiguration(val httpHost: String?, val httpPort: Int) {

    val httpsHost: String? get() = httpHost

    val httpsPort: Int get() = httpPort

    /**
     * A null host or a port of zero or below means no proxy.
     */
    fun hasHttpProxy(): Boolean = httpHost != null && httpPort > 0
}
