/*
 * Wraps a stream and subtracts a fixed offset from each byte read, so with offset 13 it undoes
 * OffsetOutputStream.
 */
package com.garvivel.stream

import java.io.InputStream

class OffsetInputStream(
    private val input: InputStream,
    private val offset: Byte
) : InputStream() {

    private val byteMath = ByteMath()

    override fun read(): Int {
        val b = input.read()
        return if (b == -1) {
            -1
        } else {
            // Single reads wrap into 0..255: byte 5 with offset 13 gives -8, which is returned as
            // 248.
            return byteMath.toUnsigned(b - offset)
        }
    }

    override fun read(buffer: ByteArray): Int {
        return read(buffer, 0, buffer.size)
    }

    override fun read(buffer: ByteArray, off: Int, len: Int): Int {
        if (off + len > buffer.size) {
            throw IndexOutOfBoundsException("invalid offset and length")
        }
        for (i in 0 until len) {
            val b = input.read()
            if (b == -1) {
                // At end of stream, returns the number of bytes read so far, or -1 if none were
                // read.
                return if (i > 0) i else -1
            }

            // Reads byte by byte, so the call blocks until len bytes arrive or the stream ends.
            buffer[off + i] = (b - offset).toByte()
        }
        return len
    }
}
