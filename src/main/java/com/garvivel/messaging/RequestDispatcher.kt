/*
 * Maps enum-typed requests and responses onto a connection that carries integer ids and packed
 * headers. send takes a fresh request id from the connection, stores any response handler under it
 * and passes a packed header on. dispatch decodes incoming headers. It passes positive ids to
 * onMessage with a Responder unless the packet is one-way, and routes negative ids to the handler
 * stored under the matching positive id. setConnection may be called only while no responses are
 * pending.
 */
package com.garvivel.messaging

import com.garvivel.logging.LoggerHolder
import com.garvivel.messaging.EnumCodes.fromOrdinal
import com.garvivel.messaging.EnumCodes.toOrdinal
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

abstract class RequestDispatcher<T : Enum<T>, S : Enum<S>> protected constructor(
    private val requestType: Class<T>,
    private val responseType: Class<S>,
    private val buffered: Boolean
) {

    private var connection: MessageConnection? = null
    /**
     * Keyed by the positive request id; an entry stays only while its handler keeps asking for
     * more data.
     */
    private val responseHandlers: ConcurrentHashMap<Int, (S, MessageReader?) -> Boolean> =
        ConcurrentHashMap()

    open fun setConnection(connection: MessageConnection?) {
        assert(responseHandlers.isEmpty())
        this.connection = connection
    }

    abstract fun onMessage(
        type: T,
        subtype: Int,
        reader: MessageReader?,
        responder: Responder<S>?
    )

    // positive ids are incoming requests, negative ids are responses to our own requests
    fun dispatch(requestId: Int, flags: PacketFlags, header: Int, reader: MessageReader?) {
        if (requestId > 0) {
            // Example: header 0x00030500 gives type ordinal 3 and subtype 5; the lowest byte is
            // not read for requests.
            val type: T = fromOrdinal(header shr 16, requestType)
            val subtype = header shr 8 and 255
            try {
                onMessage(type, subtype, reader, if (flags.isOneWay) null else Responder(connection!!, requestId, buffered))
            } catch (ex: IOException) {
                LoggerHolder.logger.error("Request handler failed with error", ex)
            }

        } else {
            val code: S = fromOrdinal(header shr 8, responseType)
            val id = -requestId
            // The handler is removed first and put back only when it returns false for a code with
            // ordinal 0, so a handler that returns true or throws gets no further responses for
            // this id.
            val handler = this.responseHandlers.remove(id)
            if (handler != null) {
                try {
                    if (!handler(code, reader)) {
                        if (code.ordinal == 0) {
                            this.responseHandlers[id] = handler
                        } else {
                            throw IllegalStateException("Cannot request more data on error response")
                        }
                    }
                } catch (ex: IOException) {
                    LoggerHolder.logger.error("Response handler failed with error", ex)
                }
            }
        }
    }

    @JvmName("send0")
    fun send(
        type: T,
        subtype: Int,
        writer: ((MessageWriter) -> Unit)?,
        responseHandler: ((S?, MessageReader?) -> Boolean)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        // With no connection the message is dropped silently and no request id is taken.
        val conn = this.connection ?: return
        val requestId = conn.nextRequestId()
        if (responseHandler != null) {
            // The handler is stored before the send, so it is already in the map when the response
            // arrives.
            this.responseHandlers[requestId] = responseHandler
        }
        assert(type.ordinal < 65536)
        assert(subtype < 256)
        // header layout: type in the upper 16 bits, subtype in bits 8..15
        val header = toOrdinal(type) shl 16 or (subtype shl 8)
        conn.send(requestId, header, buffered, responseHandler == null, writer, onComplete)
    }

    open fun onReset() {}
}
