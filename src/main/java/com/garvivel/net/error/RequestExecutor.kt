package com.garvivel.net.error

import com.garvivel.net.http.ResponseConverter

interface RequestExecutor {
    /**
     * Runs the request and hands the response to converter, returning what it builds.
     */
    fun <Response> execute(request: HttpRequest2, converter: ResponseConverter<Response>): Response
}
