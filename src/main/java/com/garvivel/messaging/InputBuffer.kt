/*
 * Reads exact byte counts from a socket into one reusable direct buffer, which grows when a
 * request exceeds its capacity. After readFully returns, the buffer is flipped and ready for get
 * calls.
 */
package com.garvivel.messaging

import com.garvivel.logging.LoggerHolder
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.SocketChannel
import kotlin.math.max

internal class InputBuffer(private val channel: SocketChannel) {

    var buffer: ByteBuffer = ByteBuffer.allocateDirect(32768)
        private set

    fun readFully(length: Int) {
        buffer.clear()
        if (length > buffer.capacity()) {
            // Growth at least doubles the capacity. For example, capacity 32768 and length 50000
            // give 65536.
            val newSize = max(buffer.capacity() shl 1, length)
            LoggerHolder.logger.info("grow buffer to {} bytes", newSize)
            val older = buffer
            val newer = ByteBuffer.allocateDirect(newSize)
            newer.order(buffer.order())
            newer.put(older)
            buffer = newer
        }
        buffer.limit(length)
        while (buffer.hasRemaining()) {
            // Stream end is raised as ClosedChannelException, leaving position wherever the read
            // stopped.
            if (channel.read(buffer) < 0) throw ClosedChannelException()
        }
        buffer.flip()
    }

    /**
     * After a failed readFully, this equals the number of bytes not received. So 12 after
     * readFully(12) means no byte arrived.
     */
    fun remaining() = buffer.remaining()
}
