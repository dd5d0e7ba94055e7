/*
 * Sends HTTP requests through an executor bound to one URI and proxy, and reacts to server errors
 * on the licence owner. Both send and execute funnel into sendWithHandler, which runs the request
 * and maps the response with a handler. On an HttpStatusException with the unregistered-device
 * code, it clears the auth token and the licence before returning the same failed Result.
 */
package com.garvivel.b.c.http

import com.garvivel.expiry.LicenseManager
import com.garvivel.net.http.ErrorCode
import com.garvivel.net.http.HttpRequestExecutor
import com.garvivel.net.http.RestResponse
import com.garvivel.net.error.HttpRequest2
import com.garvivel.net.error.HttpStatusException
import com.garvivel.net.error.ResponseHandler
import com.garvivel.net.error.executeWith
import java.net.Proxy
import java.net.URI

class HttpRequester(
    private val client: LicenseManager,
    uri: URI,
    proxy: Proxy,
) {

    private val requester = HttpRequestExecutor(uri, proxy)

    suspend fun send(request: HttpRequest2): Result<RestResponse> {
        // The identity handler returns the raw RestResponse unchanged.
        return sendWithHandler(request) { it }
    }

    suspend fun <T> execute(requestAdapter: ResponseHandler<T>): Result<T> {
        return sendWithHandler(requestAdapter.request, requestAdapter.block)
    }

    suspend fun <T> sendWithHandler(request: HttpRequest2, handler: suspend (RestResponse) -> T): Result<T> {
        val result = executeWith(request, requester, handler)
        // exceptionOrNull gives null on success, so the type check below fails and nothing is
        // cleared.
        result.exceptionOrNull().run {
            val exception = this
            if (exception is HttpStatusException) {
                exception.statusCode
                // A device unknown to the server loses its token and licence
                if (exception.response.code == ErrorCode.DUID_NOT_REGISTRED) {
                    client.authToken = null
                    client.clearLicense()
                }
            }
        }
        // The result is returned unchanged even after the licence is cleared, so callers still see
        // the failure.
        return result
    }

}
