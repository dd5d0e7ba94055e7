package com.garvivel.net.http

import com.garvivel.cache.ByteSearch
import com.garvivel.json.Bundle
import com.garvivel.json.JsonException
import com.google.gson.stream.JsonReader
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Response from a rest call to the server.
 *
 * The Rest response can be:
 * <ul>
 * <li>Success with a body</li>
 * <li>Empty</li>
 * <li>Error</li>
 * </ul>
 */
sealed class RestResponse
/**
 * Creates a new Rest response for given response code
 *
 * @param statusCode the response http code.
 */
protected constructor(statusCode: Int) {
    val statusCode: Int

    /**
     * The body of the response in JSON format.
     *
     * @return the response body
     */
    abstract val body: String?

    /**
     * Error of this response, if any
     *
     * @return optional error, or null if none
     */
    abstract val error: RestError?

    /**
     * Checks if the response has no error
     *
     * @return true if there is no error, false otherwise
     */
    val isSuccess: Boolean
        get() = error == null

    /**
     * Checks if the body is present or not
     *
     * @return true if there is a body, false otherwise
     */
    val hasBody: Boolean
        get() = body != null

    /**
     * Open a new reader on the current body.
     *
     * @return the body reader, or null if there is none or this response is an error.
     */
    fun openBody(): JsonReader? {
        // Reads the property once into a local so the null and empty checks and the reader all see
        // the same value, which lets the compiler smart-cast it.
        val body = body
        return if (body == null || body.isEmpty()) {
            null
        } else JsonReader(StringReader(body))
    }

    // A success response with no body prints "No Content", and an error response prints "No
    // Content" as well, because error responses never carry a body.
    override fun toString(): String =
        if (hasBody) if (isSuccess) "Ok" else "Error: " + error?.message else "No Content"

    init {
        this.statusCode = statusCode
    }

    companion object {
        /**
         * Create the response corresponding to the current input stream.
         *
         * This will parse the error stream to create an adapted response object.
         *
         * @return the response
         */
        @JvmStatic
        @Throws(IOException::class)
        fun parse(responseCode: Int, stream: InputStream?): RestResponse {
            // A null stream skips the parsing and falls through to the "error with empty body"
            // response below.
            if (stream != null) try {
                val jsonError = ByteSearch.readText(stream, StandardCharsets.UTF_8, true)
                // Blank-free empty text still yields an error response rather than a parse
                // failure, so an error status is never reported as success.
                if (jsonError.isNullOrEmpty()) {
                    return ErrorResponse(responseCode, ErrorCode.UNEXPECTED_ERROR, "no message")
                }
                val error = Bundle(jsonError)

                // Error shapes are tried in order: a top-level "code", then a "detail" string,
                // then a nested "error" object that has all three fields. Anything else becomes
                // UNEXPECTED_ERROR with no message.
                if (error.has("code")) {
                    return ErrorResponse(responseCode, error)
                }
                if (error.has("detail")) {
                    return ErrorResponse(responseCode, ErrorCode.UNEXPECTED_ERROR, error.getString("detail"))
                }
                if (error.has("error")) {
                    val message = error.getBundle("error")
                    if (message.has("code") && message.has("message") && message.has("extra")) return ErrorResponse(
                        responseCode,
                        RestError(message.getInt("code"), message.getString("message"), message.getString("extra"))
                    )
                }
                return ErrorResponse(responseCode, ErrorCode.UNEXPECTED_ERROR, null)
            } catch (e: JsonException) {
                // Malformed JSON surfaces as an IOException, the only checked type this method
                // declares, so callers handle it like any other transport failure.
                throw IOException("Invalid JSON object", e)
            }
            return ErrorResponse(responseCode, ErrorCode.UNEXPECTED_ERROR, "error with empty body")
        }
    }
}

/**
 * Parsed from the error request, this response describe the error that occurred.
 */
private class ErrorResponse internal constructor(statusCode: Int, override val error: RestError) :
    RestResponse(statusCode) {
    internal constructor(statusCode: Int, code: ErrorCode, message: String?) : this(
        statusCode,
        RestError(code, message, null)
    )

    /**
     * "param" is read optionally and fills the extra slot, while "code" and "message" are read as
     * required.
     */
    internal constructor(statusCode: Int, error: Bundle) : this(
        statusCode,
        RestError(
            error.getInt("code"),
            error.getString("message"),
            error.optString("param")
        )
    )

    override val body: String?
        get() = null

    override fun toString(): String {
        return String.format(Locale.US, "HTTP %d: %s", statusCode, error)
    }
}
