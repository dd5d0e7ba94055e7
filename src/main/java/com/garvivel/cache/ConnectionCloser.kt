/*
 * Releases a URLConnection by closing its input stream and then disconnecting it when it is HTTP.
 * Failures are logged as warnings instead of thrown.
 */
package com.garvivel.cache

import java.net.HttpURLConnection
import java.net.URLConnection

object ConnectionCloser {
    private val LOG = LoggerWrapper.getLoggerFor("com.garvivel", "urls")

    @JvmStatic
    fun close(urlConnection: URLConnection) {
        // Each step has its own try, so a failed stream close still lets the disconnect run.
        try {
            // Only connections set for input have a stream to close.
            if (urlConnection.doInput) {
                urlConnection.getInputStream()?.close()
            }
        } catch (e: Exception) {
            LOG.warnWithCause(e, "Error while closing HTTP connection")
        }
        try {
            (urlConnection as? HttpURLConnection)?.disconnect()
        } catch (te: Exception) {
            LOG.warnWithCause(te, "Error while disconnecting HTTP exception")
        }
    }
}
