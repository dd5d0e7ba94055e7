/*
 * Wraps a stream and adds 13 to each byte written, passing flush and close through to it.
 */
package com.garvivel.stream

import java.io.OutputStream

class OffsetOutputStream(
    private val output: OutputStream,
    offset: Byte
) : OutputStream() {

    // The given offset is not used; every byte is shifted by 13.
    private val offset: Byte = 13

    override fun write(b: Int) {
        // Only the low 8 bits reach the stream, so 250 + 13 = 263 is written as 7.
        output.write(b + offset)
    }

    override fun write(b: ByteArray) {
        write(b, 0, b.size)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (off + len > b.size) {
            throw IndexOutOfBoundsException("invalid offset and length")
        }
        for (i in off until off + len) {
            write(b[i].toInt())
        }
    }

    override fun flush() {
        output.flush()
    }

    override fun close() {
        output.close()
    }
}
