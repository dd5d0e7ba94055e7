package com.garvivel.admin.request

import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.Responder
import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import java.util.HashMap

@Suppress("unused")
open class RequestRouter<T : Enum<T>, S: Enum<S>>(private val defaultError: S, private val unsupportedError: S) {

    private val handlers = HashMap<RequestKey<T>, RequestHandler<T, S>>()

    /**
     * Looks up a handler by exact (type, action); when none is found and the request needs no
     * reply, it is dropped without logging.
     */
    fun routeRequest(type: T, action: Int, body: MessageReader?, reply: Responder<S>?) {
        handlers[RequestKey(type, action)]?.run {
            try {
                handle(body, reply)
            } catch (e: Exception) {
                SERVICE_LOGGER.errorWithCause(e, "Request handling exception")
                reply?.sendText(defaultError, e.message)
            }
        } ?: run {
            if (reply != null) {
                SERVICE_LOGGER.error("Unsupported Request : {} / {}", type, action)
                reply.sendText(unsupportedError, "Unsupported Request : $type / $action")
            }
        }
    }

    /**
     * Register a request reply dispatcher
     * @param action: used to determine the body of the request if any
     * @param function: the function to process the request
     */
    fun registerReplyHandler(type: T, action: Int, function: (Responder<S>) -> Unit) {
        // Registering the same type and action again replaces the earlier handler.
        handlers[RequestKey(type, action)] = ReplyRequestHandler(function)
    }

    /**
     * Register a request body dispatcher
     * @param action: used to determine the body of the request if any
     * @param function: the function to process the request
     */
    fun registerBodyHandler(type: T, action: Int, function: (MessageReader, Responder<S>) -> Unit) {
        handlers[RequestKey(type, action)] = BodyRequestHandler(function)
    }
}
