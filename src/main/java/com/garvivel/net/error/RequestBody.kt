/*
 * Base for request bodies that supply bytes and a content type; only parameter-based bodies
 * override addParameter.
 */
package com.garvivel.net.error

abstract class RequestBody  {
    public abstract fun getBytes(): ByteArray
    open fun addParameter(name: String, value: String?) {
        throw IllegalArgumentException("Cannot use 'body parameters' with raw body")
    }
    abstract fun getContentType(): String
}
