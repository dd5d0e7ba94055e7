/*
 * Returns the URI's explicit port, or else the scheme's default from its URL form; if toURL throws
 * MalformedURLException, it logs a warning and returns the original negative port.
 */
package com.garvivel.cache

import java.net.MalformedURLException
import java.net.URI

object UriUtils {
    @JvmStatic
    fun resolvePort(uri: URI): Int {
        var port = uri.port

        if (port < 0) {
            try {
                port = uri.toURL().defaultPort
            } catch (e: MalformedURLException) {
                netUtilLogger.warnWithCause(e, "Failed to extract port from URI")
            }
        }

        return port
    }
}
