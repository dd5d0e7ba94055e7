/*
 * Decodes a stream of chunks, each preceded by a 4-byte big-endian length, where a zero length
 * marks the end. It yields only body bytes, never crosses a chunk boundary in one read, and fails
 * once the declared lengths add up to more than maxSize. The default of 4194304 is 4 MiB. Closing
 * it leaves the underlying channel open.
 */
package com.garvivel.messaging

import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel

class ChunkedReadChannel @JvmOverloads constructor(private val channel: ReadableByteChannel, private val maxSize: Long = 4194304L) : ReadableByteChannel {
    private var totalRead = 0L
    /**
     * Bytes still unread in the current chunk; zero means the next read must parse a length header
     * first.
     */
    private var remainingChunk = 0
    private var eof = false
    private val buffer =  ByteBuffer.allocate(4)
    override fun isOpen(): Boolean {
        return channel.isOpen
    }
    override fun close() {

    }

    override fun read(byteBuffer: ByteBuffer): Int {
        if (eof) return -1
        if (remainingChunk == 0) {
            buffer.clear()
            while (buffer.hasRemaining()) {
                val l = channel.read(buffer)
                if (l < 0) {
                    // Stream end before any header byte is a clean end, but stream end partway
                    // through the 4 header bytes is an error.
                    if (buffer.position() > 0) {
                        throw EOFException("Unexpected end of stream")
                    }
                    eof = true
                    return -1
                }
            }

            buffer.flip()
            remainingChunk = buffer.int
            if (remainingChunk < 0) {
                throw IOException("invalid chunck length")
            } else if (remainingChunk == 0) {
                eof = true
                return -1
            } else {

                // The declared chunk length is counted before its bytes are read. For example,
                // with maxSize 100, chunks of 60 and 50 fail on the second header.
                totalRead += remainingChunk.toLong()
                if (totalRead > maxSize)
                    throw IOException("Message size exceed max size.")
            }
        }
        val limit = byteBuffer.limit()
        // Temporarily lowers the destination limit so the read stops at the chunk end. For
        // example, with 100 bytes free and 30 left in the chunk, the limit becomes position+30.
        if (byteBuffer.remaining() > remainingChunk) {
            byteBuffer.limit(byteBuffer.position() + remainingChunk)
            assert(byteBuffer.remaining() == remainingChunk)
        }
        val rx = channel.read(byteBuffer)
        if (rx > 0) {
            assert(rx <= remainingChunk)
            remainingChunk -= rx
            // Restores the caller's limit, which had only been narrowed for this read.
            byteBuffer.limit(limit)
            return rx
        } else {
            // A read that returns zero or -1 inside a chunk is reported as a truncated stream.
            throw EOFException("End in the middle of a chunk.")
        }
    }

}
