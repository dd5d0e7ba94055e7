/*
 * Builds an unconnected URLConnection, through a proxy when one is given. It turns off user
 * interaction, follows redirects for HTTP, and applies each timeout only when it is non-negative.
 */
package com.garvivel.cache

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLConnection

internal class ConnectionFactory private constructor() {

    companion object {
        private val instance = ConnectionFactory()

        @JvmStatic
        fun openConnection(url: URL,
                           proxy: Proxy?,
                           connectTimeout: Long,
                           readTimeout: Long): URLConnection {

            // A null proxy falls back to the plain openConnection(), which uses the default proxy
            // selection.
            val urlConnection = proxy?.let { url.openConnection(it) } ?: url.openConnection()
            urlConnection.allowUserInteraction = false
            if (urlConnection is HttpURLConnection) {
                urlConnection.instanceFollowRedirects = true
            }
            // A negative value leaves the platform default in place. Long.toInt keeps only the low
            // 32 bits, so 4294967296 becomes 0, which URLConnection treats as no timeout.
            if (connectTimeout >= 0) {
                urlConnection.connectTimeout = connectTimeout.toInt()
            }
            if (readTimeout >= 0) {
                urlConnection.readTimeout = readTimeout.toInt()
            }

            return urlConnection
        }
    }
}
