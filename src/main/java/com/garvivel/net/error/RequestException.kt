/*
 * Base exception for request failures, built from either a cause or a message.
 */
package com.garvivel.net.error

open class RequestException : Exception {
    constructor(cause: Throwable): super(cause)
    constructor(message: String): super(message)
}
