/*
 * Runs one framed request/response connection over a socket channel. Each frame starts with 12
 * bytes: a magic value, a request id, and a header int whose low byte holds PacketFlags. If the
 * final flag is set, a body follows, either chunked or preceded by a 4-byte length. serve starts
 * the write loop that consumes queue, reads frames on the calling thread, and hands them to
 * handler. send only enqueues WriteRequests for that loop.
 */
package com.garvivel.messaging

import com.garvivel.logging.LoggerHolder
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

class MessageConnection(internal val channel: SocketChannel) {

    /**
     * incrementAndGet makes the first id 2, and it is safe to call from several sending threads.
     */
    private val requestIds = AtomicInteger(1)
    /**
     * Bounded at 64, so send blocks while 64 requests are waiting.
     */
    internal val queue : BlockingQueue<WriteRequest> = ArrayBlockingQueue<WriteRequest>(64)

    var handler: RequestDispatcher<*, *>? = null
        set(value) {
            // The previous dispatcher gets null before the new one gets this connection.
            field?.setConnection(null)
            field = value
            field?.setConnection(this)
        }

    internal fun nextRequestId() = requestIds.incrementAndGet()

    /**
     * Header is 12 bytes: magic, request id, and a message header carrying flags in its low byte.
     * Returns false only on a clean EOF before any header byte.
     */
    private fun readMessage(input: InputBuffer): Boolean {
        try {
            input.readFully(12)
        } catch (e: IOException) {
            // A clean end leaves all 12 requested bytes unfilled. Any partial header is rethrown
            // as an error.
            if (input.remaining() == 12)
                return false
            throw e
        }
        val h1 = input.buffer.getInt()
        if (h1 != MAGIC)
            throw IOException("Message Stream out of sync")

        val requestId = input.buffer.getInt()

        // message header combined with the flags in the low byte
        val header = input.buffer.getInt()

        // Only the low 8 bits form the flags, while dispatch still receives the full header int.
        val flg = PacketFlags(header and 0xff)

        var reader: MessageReader? = null

        var bodyChannel: ReadableByteChannel? = null

        // Frames without the final flag carry no body, so the dispatcher gets a null reader.
        if (flg.isFinal) {
            // Unpack message body
            bodyChannel = if (flg.isBuffered) {
                ChunkedReadChannel(channel, 4194304L)
            } else {
                // A length prefix of zero or less is rejected before any body byte is read.
                input.readFully(4)
                val bodyLength = input.buffer.getInt()
                if (bodyLength <= 0) throw IOException("illegal body length")
                LimitedReadChannel(channel, bodyLength)
            }
            reader = MessageReader(bodyChannel)
        }
        // With no handler the frame is dropped, but its body is still drained below.
        handler?.dispatch(requestId, flg, header, reader)
        // Drain message buffer
        bodyChannel?.run {
            // Skips whatever body bytes the dispatcher left unread, so the next read starts at a
            // frame header. The input buffer serves as scratch space here.
            do input.buffer.clear() while (read(input.buffer) > 0)
        }
        return true
    }

    fun serve(executor: Executor?)  {
        val writeLoop = WriteLoop(channel, this)
        if (executor != null) {
            executor.execute {
                writeLoop()
            }
        } else {
            val th = Thread({
                writeLoop()
            }, "srv-cnt-write")
            // A daemon thread does not keep the JVM alive after the reader stops.
            th.isDaemon = true
            th.start()
        }

        val input = InputBuffer(channel)
        try {
            while (readMessage(input)) {
            }
        } finally {
            // Runs on clean end and on errors alike. It closes the socket and enqueues a
            // WriteRequest with every field null.
            channel.close()
            queue.offer(WriteRequest(null, null, null, null))
        }
    }


    /**
     * Header is magic, requestId, then the message header combined with the flags, patched in at offset 8.
     */
    fun send(requestId: Int, header: Int, buffered: Boolean, oneWay : Boolean,  block : ((MessageWriter) -> Unit)?, callback : (() -> Unit)?) {
        // 16 bytes are allocated, but only 12 are written, so after the flip the limit is 12.
        val buffer = ByteBuffer.allocate(16)
        buffer.putInt(MAGIC)
        buffer.putInt(requestId)
        buffer.putInt(0) //flags

        val flags = PacketFlags()
        // Final and buffered are set only when a body writer is given, so buffered is ignored for
        // body-less frames.
        if (block != null) {
            flags.setFinal(true)
            flags.setBuffered(buffered)
        }
        flags.setOneWay(oneWay)

        // The absolute put leaves the position at 12. The header's low byte is ORed with the flag
        // bits.
        buffer.putInt(8, header or flags.getFlags())
        buffer.flip()

        try {
            queue.put(WriteRequest(buffer,block, flags, callback))
        }catch ( e : InterruptedException ){
            LoggerHolder.logger.warn("Message send interrupted")
        }
    }


    fun close() {
        channel.closeQuietly()
    }

    /**
     * Closes only an open channel and logs, rather than throws, any IOException.
     */
    private fun SocketChannel?.closeQuietly() {
        if (this != null && isOpen) {
            try {
                close()
            } catch (e: IOException) {
                LoggerHolder.logger.warn("Error while closing the channel", e)
            }
        }
    }

    companion object {
        private const val MAGIC = 0x73707032
    }

}
