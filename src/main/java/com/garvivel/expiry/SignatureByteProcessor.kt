/*
 * Feeds each chunk read from a Guava byte source into a Signature and always asks for more; the
 * result is null because the caller calls verify on the Signature afterwards.
 */
package com.garvivel.expiry

import com.google.common.io.ByteProcessor
import java.io.IOException
import java.security.Signature
import java.security.SignatureException

class SignatureByteProcessor internal constructor(private val signature: Signature) : ByteProcessor<Any?> {

    override fun getResult(): Any? = null

    // Signature failures are reported to the byte source as IOException.
    override fun processBytes(buf: ByteArray, off: Int, len: Int): Boolean {
        try {
            signature.update(buf, off, len)
            return true
        } catch (e: SignatureException) {
            throw IOException(e)
        }
    }

}
