/*
 * Failure kinds, each mapped by the dispatcher to an HTTP status.
 */
package com.garvivel.http.proxy;

public enum ProxyError {
    CONNECTION_ERROR, INVALID_REQUEST, HOST_NOT_FOUND
}
