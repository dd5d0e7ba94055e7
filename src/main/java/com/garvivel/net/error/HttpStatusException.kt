/*
 * Carries an HTTP status code with its error response, whose toString becomes the exception
 * message.
 */
package com.garvivel.net.error

import com.garvivel.net.http.RestError

class HttpStatusException(val statusCode: Int, val response: RestError) :
    RequestException(response.toString())
