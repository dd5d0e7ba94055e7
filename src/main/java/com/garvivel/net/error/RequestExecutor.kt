/*
 * Runs an HttpRequest2 and converts its outcome through the given handler.
 */
package com.garvivel.net.error

import com.garvivel.net.http.ResponseHandler

interface RequestExecutor {
    fun <Response> execute(request: HttpRequest2, converter: ResponseHandler<Response>): Response
}
