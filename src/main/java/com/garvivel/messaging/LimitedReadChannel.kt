/*
 * Exposes exactly the given number of bytes of an underlying channel and then reports end of
 * stream. Closing it leaves the underlying channel open.
 */
package com.garvivel.messaging

import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel

class LimitedReadChannel(private val channel: ReadableByteChannel, private var remaining: Int) : ReadableByteChannel {
    override fun isOpen(): Boolean {
        return channel.isOpen
    }

    override fun close() {
        // Do nothing
    }

    override fun read(byteBuffer: ByteBuffer): Int {
        if (remaining == 0) return -1
        val limit = byteBuffer.limit()
        // Narrows the destination limit so no byte past the allowance is consumed. For example, 10
        // remaining with 50 free sets the limit to position+10.
        if (byteBuffer.remaining() > remaining) {
            byteBuffer.limit(byteBuffer.position() + remaining)
            assert(byteBuffer.remaining() == remaining)
        }
        val rx = channel.read(byteBuffer)
        if (rx > 0) {
            assert(rx <= remaining)
            remaining -= rx
            // Restores the caller's limit after a successful read.
            byteBuffer.limit(limit)
            return rx
        } else {
            // A zero or -1 read before the allowance is used up counts as truncation.
            throw EOFException("Unexpected end of stream.")
        }
    }
}
