/*
 * Encodes writes into the length-prefixed chunk format that ChunkedReadChannel decodes. Writes
 * that together stay under 64 bytes accumulate in a small direct buffer. A write that would reach
 * 64 bytes sends one header covering the buffered bytes plus the new bytes, then both sets of
 * bytes. close sends any leftover bytes as a final chunk, followed by a zero-length terminator.
 */
package com.garvivel.messaging

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.WritableByteChannel

class ChunkedWriteChannel(private val channel: WritableByteChannel) : WritableByteChannel{
    private var closed = false
    private val headerBuffer = ByteBuffer.allocate(4)
    /**
     * Holds at most 63 bytes, because a write is only buffered while the total stays strictly
     * below 64.
     */
    private val buffer = ByteBuffer.allocateDirect(64)

    private fun writeHeader(length: Int) {
        headerBuffer.putInt(length)
        headerBuffer.flip()
        val w = channel.write(headerBuffer)
        assert(w == 4)
        headerBuffer.clear()
    }

    private fun flushBuffer() {
        if (buffer.position() > 0) {
            buffer.flip()
            channel.write(buffer)
            assert(buffer.remaining() == 0)
            buffer.clear()
        }
    }

    override fun write(byteBuffer: ByteBuffer): Int {
        if (closed) throw ClosedChannelException()
        val length = byteBuffer.remaining()
        return if (length > 0) {
            // For example, 20 buffered bytes plus a 50-byte write makes 70, which is at least 64,
            // so header 70 is sent, then the 20 buffered bytes, then the 50 new bytes.
            if (length + buffer.position() < 64) {
                buffer.put(byteBuffer)
                length
            } else {
                writeHeader(length + buffer.position())
                flushBuffer()
                val rc = channel.write(byteBuffer)
                assert(length == rc)
                rc
            }
        } else 0
    }

    /**
     * Reflects only the underlying channel and ignores the closed flag.
     */
    override fun isOpen(): Boolean = channel.isOpen

    @Throws(IOException::class)
    override fun close() {
        if (!closed) {
            if (buffer.position() > 0) {
                writeHeader(buffer.position())
                flushBuffer()
            }
            // The zero header lets the reader stop. The underlying channel itself is not closed.
            writeHeader(0)
            closed = true
        }
    }
}
