package com.garvivel.net.http

import com.garvivel.cache.ByteSearch
import com.garvivel.cache.MediaTypes
import com.garvivel.cache.isJson
import com.garvivel.cache.isText
import com.garvivel.net.http.WebLog.log
import java.io.IOException
import java.nio.charset.StandardCharsets

/**
 * Response handler for a rest command.
 *
 * It will check if the connection is valid and will try to read the coming response.
 */
class RestResponseHandler : ResponseHandler<RestResponse> {
    /**
     * Handle the http response to extract the final server answer.
     *
     * @param response response to handle
     * @return Server response, or a failure if anything is wrong in the communication.
     */
    override fun handle(response: RawResponse): Result<RestResponse> {
        return runCatching {
            // Non-2xx responses either become an error RestResponse, when the body is text or JSON, or
            // fail the Result with an IOException.
            if (!response.isSuccessful) {
                // Error
                val errorStream = response.stream

                if (errorStream != null) {
                    val contentType = response.getHeader("Content-Type")
                    // A missing, empty or unparseable Content-Type is treated as non-text, so the
                    // body is not read as JSON.
                    val textContent = if (contentType.isNullOrEmpty()) {
                        false
                    } else {
                        val type = MediaTypes.parseContentType(contentType, null)
                        if (type != null) isText(type) || isJson(type) else false
                    }

                    if (textContent) {
                        // Try to parse the json body
                        val error = RestResponse.parse(response.statusCode, errorStream)
                        log.warn("Rest error: {}", error)

                        return@runCatching error
                    }
                }
                // Invalid message, only inform about the reason
                throw IOException("HTTP error: " + response.statusCode + " / " + response.message)
            } else {
                // Success
                val stream = response.stream
                val statusCode = response.statusCode
                // A 204 is treated as empty even when a stream is present. A body that is only
                // whitespace or control characters also gives an EmptyResponse after the trim
                // below.
                if (stream == null || statusCode == 204) {
                    // Success without JSON message
                    EmptyResponse(statusCode)
                } else {
                    // Parse JSON message
                    val jsonMessage = ByteSearch.readText(stream, StandardCharsets.UTF_8, true).trim { it <= ' ' }
                    if (jsonMessage.isEmpty()) EmptyResponse(statusCode) else TextResponse(
                        statusCode,
                        jsonMessage
                    )
                }
            }
        }
    }

    companion object {
        @JvmField
        val INSTANCE = RestResponseHandler()
    }
}

/**
 * Response with no body or empty body answer (204) from the server.
 */
private class EmptyResponse internal constructor(statusCode: Int) : RestResponse(statusCode) {
    override val body: String?
        get() = null
    override val error: RestError?
        get() = null
}

/**
 * Response with a body. This body should be a valid JSON variant response.
 */
private class TextResponse internal constructor(statusCode: Int, override val body: String?) :
    RestResponse(statusCode) {
    override val error: RestError?
        get() = null
}
