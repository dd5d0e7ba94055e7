/*
 * Adapts a byte channel to an OutputStream, so that bulk array writes become channel writes.
 */
package com.garvivel.messaging

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel

class ChannelOutputStream(private val channel: WritableByteChannel) : OutputStream() {

    /**
     * Single-byte writes are rejected with an error, so only bulk writes reach the channel.
     */
    override fun write(b: Int) {
        throw NoSuchMethodError("not supposed to be used")
    }

    override fun write(byteArray: ByteArray, off: Int, len: Int) {
        // ByteBuffer.wrap shares the caller's array rather than copying it.
        channel.write(ByteBuffer.wrap(byteArray, off, len))
    }

}
