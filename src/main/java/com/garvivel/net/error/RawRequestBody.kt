/*
 * Wraps caller-supplied bytes and content type unchanged; it inherits the base addParameter, which
 * throws.
 */
package com.garvivel.net.error

class RawRequestBody internal constructor(private val bytes: ByteArray, private val contentType: String): RequestBody() {
    override fun getBytes(): ByteArray {
        return bytes
    }

    override fun getContentType(): String = contentType
}
