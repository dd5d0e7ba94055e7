/*
 * Runs as the connection's writer task. It takes queued write requests one at a time, writes each
 * header buffer to the socket, may then produce a body, and then runs the completion callback. The
 * loop stops when the channel disconnects, when a request has no buffer, when the thread is
 * interrupted, or on an IO error, which also closes the connection.
 */
package com.garvivel.messaging

import com.garvivel.logging.LoggerHolder
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

internal class WriteLoop(private val channel: SocketChannel, private val connection: MessageConnection) :
    () -> Unit {
    override fun invoke() {
        while (channel.isConnected) {
            try {
                val request = connection.queue.take()

                // a request without a buffer ends the loop
                val buffer = request.buffer ?: break
                channel.write(buffer)
                assert(buffer.remaining() == 0)

                val action = request.action
                if (action != null) {
                    // Flags must be present whenever an action is set. Buffered bodies are written
                    // straight through a ChunkedWriteChannel on connection.channel, and this
                    // branch writes no size prefix.
                    if (request.flags!!.isBuffered) {
                        ChunkedWriteChannel(connection.channel).use { chunked ->
                            MessageWriter(chunked).use { writer ->
                                action(writer)
                            }
                        }
                    } else {
                        // unbuffered body: collect it first, then send its size followed by the data
                        val byteChannel = ByteArrayChannel()
                        MessageWriter(byteChannel).use { writer ->
                            action(writer)
                        }
                        // Example: a 300-byte body gives the big-endian prefix 00 00 01 2C, and
                        // flip sets the limit to 4 so exactly those bytes are written.
                        val sizeBuffer = ByteBuffer.allocate(4)
                        sizeBuffer.putInt(byteChannel.size())
                        sizeBuffer.flip()
                        channel.write(sizeBuffer)
                        byteChannel.writeTo(ChannelOutputStream(channel))
                    }
                }

                // Runs only after the header and any body were written; an IO error skips it.
                request.onComplete?.invoke()

            } catch (e: InterruptedException) {
                LoggerHolder.logger.warn("Write thread interrupted")
                break

            } catch (e: IOException) {
                LoggerHolder.logger.error("Write IO error. closing the connection", e)
                connection.close()
                break
            }
        }
    }
}
