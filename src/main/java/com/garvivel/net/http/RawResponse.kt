package com.garvivel.net.http

import java.io.InputStream

/**
 * Http response of a server.
 *
 * This kind of response is always there on a communication between the client and the server.
 * A [ResponseHandler] turns it into its result.
 */
interface RawResponse {
    /**
     * Http request response code
     *
     * @return the response code
     */
    val statusCode: Int

    /**
     * Http request response message.
     *
     * @return the response message
     */
    val message: String

    /**
     * Retrieve the header corresponding to given name.
     *
     * @param headerName the name of the header to retrieve
     * @return the value of the header.
     */
    fun getHeader(headerName: String): String?

    /**
     * Open the body stream of this response.
     * This may be null, for instance for a 204 code.
     *
     * @return the stream related to this response
     */
    val stream: InputStream?

    /**
     * Check if the response is successful or not.
     *
     * @return `true` if response is valid, `false` otherwise
     */
    val isSuccessful: Boolean
}
