/*
 * Collects bytes written through a ByteBuffer channel into a growable in-memory array, starting at
 * 1024 bytes of capacity. The channel reports itself always open, and the inherited byte-array
 * methods expose whatever has been written.
 */
package com.garvivel.messaging

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel

class ByteArrayChannel: ByteArrayOutputStream(1024), WritableByteChannel{
    private var buffer : ByteArray? = null
    override fun isOpen() = true

    /**
     * Returns how many bytes it consumed and advances the source position by that count, as
     * channel writes require.
     */
    override fun write(byteBuffer: ByteBuffer): Int {
        if (byteBuffer.hasArray()){
            val bytesRead = byteBuffer.remaining()
            // Array-backed buffers are copied in one step from their backing array, offset by
            // arrayOffset plus position.
            this.write(byteBuffer.array(),byteBuffer.arrayOffset() + byteBuffer.position(),byteBuffer.remaining())
            byteBuffer.position(byteBuffer.position()+bytesRead)
            return bytesRead
        }
        else {
            // Direct buffers are copied in steps of at most 4096 bytes through a lazily created
            // scratch array, so one call may consume fewer bytes than remain.
            val tmp = this.buffer ?:ByteArray(4096).also { this.buffer = it}
            val bytesRead = Math.min(4096, byteBuffer.remaining())
            byteBuffer.get(tmp, 0, bytesRead)
            write(buffer, 0, bytesRead)
            return bytesRead;
        }
    }
}
