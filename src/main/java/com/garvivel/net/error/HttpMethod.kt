package com.garvivel.net.error

/**
 * HTTP method of a request; its name is the request method sent on the wire.
 */
enum class HttpMethod {
    /**
     * Names stay uppercase, because each name is sent as the request method.
     */
    GET, POST, PUT
}
