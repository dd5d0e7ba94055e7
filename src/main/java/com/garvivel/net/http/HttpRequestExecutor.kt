/*
 * Sends one HTTP request through HttpURLConnection and hands the reply to a ResponseHandler,
 * following 301, 302 and 307 redirects itself for at most eight requests per call. Each pass of
 * the execute loop opens a connection to the current target and copies headers, method and body
 * onto it. It then either moves targetUrl to the Location and retries, or wraps the connection in
 * HttpUrlResponse for the handler. A finally block closes each connection when its pass ends.
 */
package com.garvivel.net.http

import com.garvivel.net.error.HttpRequest2
import com.garvivel.net.error.RequestExecutor
import com.garvivel.net.http.WebLog.log
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.Proxy
import java.net.URI
import java.net.URISyntaxException

/**
 * Request executor used when dealing with Rest server.
 *
 */
internal class HttpRequestExecutor private constructor(
    private val uri: URI,
    private val connectTimeout: Int,
    private val readTimeout: Int,
    private val proxy: Proxy?
) :
    RequestExecutor {

    /**
     * Create a new Http Request executor for given uri, with default connect and read timeout.
     *
     * @param uri the URL where the request shall be executed.
     */
    internal constructor(uri: URI, proxy: Proxy?) : this(uri, -1, -1, proxy)

    /**
     * Returns the handler's result for the first reply that is not followed. Throws
     * ProtocolException for a non-HTTP connection or when all eight requests end in redirects, and
     * IOException for a Location that is not a valid URI.
     */
    override fun <Response> execute(request: HttpRequest2, responseHandler: ResponseHandler<Response>): Response {
        var redirects = 0
        val requestParams = request.getFormFields()
        var targetUrl = WebUtils.resolveWithQuery(uri, request.getUrl(), requestParams)
        val originUrl = targetUrl

        log.debug("sending {}: {}", request.getMethod(), targetUrl)

        // Need to manage the redirections in case of temporary redirected request

        // Check if not too many redirect
        while (redirects < 8) {
            val url = targetUrl.toURL()

            // Create the connection
            val conxn = WebUtils.openConnection(url, connectTimeout.toLong(), readTimeout.toLong(), proxy)
            if (conxn is HttpURLConnection) {
                try {
                    // set request headers
                    val sameOrigin = isSameOrigin(originUrl, targetUrl)
                    // Authorization and Cookie are sent only while the target keeps the first
                    // URL's scheme, host and port, so a redirect to another origin drops them.
                    request.headerEntries.forEach { header ->
                        if (sameOrigin || !isCredentialHeader(header.key)) {
                            conxn.addRequestProperty(header.key, header.value)
                        }
                    }
                    conxn.setRequestProperty("Host", targetUrl.host)

                    // set request method
                    conxn.requestMethod = request.getMethod().name

                    // set the payload, if any
                    val body = request.getBody()
                    val payload: ByteArray? = body?.getBytes()
                    // With no body, the connection follows redirects itself. With a body, that is
                    // off and the loop below follows them, resending the same method, headers and
                    // payload.
                    if (body == null || payload == null || payload.isEmpty()) {
                        conxn.setRequestProperty("Content-Length", "0")
                        conxn.instanceFollowRedirects = true
                    } else {
                        conxn.doOutput = true
                        conxn.instanceFollowRedirects = false
                        conxn.addRequestProperty("Content-Type", body.getContentType())
                        // Fixed-length mode declares the exact size up front, so the payload is
                        // streamed rather than buffered by the connection.
                        conxn.setFixedLengthStreamingMode(payload.size)

                        val output = conxn.outputStream
                        output.write(payload)
                        output.flush()
                        output.close()
                    }

                    // Execute the request
                    conxn.connect()
                    val statusCode = conxn.responseCode

                    // Request the redirectUrl, if any, update target url and retry
                    if (statusCode == 301 || statusCode == 302 || statusCode == 307) {
                        val newUrl = conxn.getHeaderField("Location")
                        // A redirect without a Location header is handed to the handler as the reply.
                        if (!newUrl.isNullOrEmpty()) {
                            try {
                                val redirectUrl = URI(newUrl)
                                targetUrl = if (redirectUrl.isAbsolute) {
                                    redirectUrl
                                } else {
                                    // A relative Location such as "../b" resolves against the
                                    // current target, not the first URL.
                                    targetUrl.resolve(redirectUrl)
                                }
                                redirects++
                            } catch (e: URISyntaxException) {
                                throw IOException("Invalid Http Location", e)
                            }
                            // The finally block runs before the next pass, so each hop's
                            // connection is closed before another opens.
                            continue
                        }
                    }

                    // handle response
                    val response: RawResponse = HttpUrlResponse(conxn, statusCode, conxn.responseMessage)
                    // The handler runs before finally closes the connection, so it must read the
                    // stream within this call; getOrThrow rethrows a failed Result.
                    return responseHandler.handle(response).getOrThrow()
                } finally {
                    // close the connection
                    closeConnection(conxn)
                }
            }
            throw ProtocolException("Not an HTTP connection: $url")
        }

        throw ProtocolException("Too many redirect: 9")
    }

    private companion object {
        private fun isCredentialHeader(name: String): Boolean =
            name.equals("Authorization", ignoreCase = true) || name.equals("Cookie", ignoreCase = true)

        private fun isSameOrigin(a: URI, b: URI): Boolean {
            val ua = a.toURL()
            val ub = b.toURL()
            val portA = if (ua.port == -1) ua.defaultPort else ua.port
            val portB = if (ub.port == -1) ub.defaultPort else ub.port
            return ua.protocol.equals(ub.protocol, ignoreCase = true) &&
                ua.host.equals(ub.host, ignoreCase = true) &&
                portA == portB
        }

        private fun closeConnection(conxn: HttpURLConnection?) {
            // Close the connection
            if (conxn != null) {
                try {
                    // Reading inputStream throws for error statuses; the errorStream is then
                    // closed instead, and disconnect runs either way.
                    conxn.inputStream?.close()
                } catch (e: Exception) {
                    try {
                        conxn.errorStream?.close()
                    } catch (e2: Exception) {
                    }
                }

                conxn.disconnect()
            }
        }
    }
}

/**
 * Internal http response using HttpURLConnection.
 */
private class HttpUrlResponse(
    private val conxn: HttpURLConnection,
    override val statusCode: Int,
    override val message: String
) : RawResponse {

    override fun getHeader(headerName: String): String? = conxn.getHeaderField(headerName)

    override val stream: InputStream?
        get() {
            try {
                // A 204 gives no stream; for error statuses inputStream throws IOException and the
                // error body is returned.
                return if (statusCode != 204) conxn.inputStream else null
            } catch (e: IOException) {
                return conxn.errorStream
            }
        }

    /**
     * Any 2xx counts: 204 / 100 = 2 is true, 302 / 100 = 3 is false.
     */
    override val isSuccessful: Boolean
        get() = statusCode / 100 == 2
}
