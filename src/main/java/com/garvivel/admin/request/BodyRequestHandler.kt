package com.garvivel.admin.request

import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.Responder
import java.io.IOException

/**
 * This class is used when the request payload is important (as opposed to only the action
 * that is defining the type of this request
 */
internal class BodyRequestHandler<T : Enum<T>, S : Enum<S>>(private val action: (MessageReader, Responder<S>) -> Unit) : RequestHandler<T, S> {

    /**
     * Both body and reply are required; if either is missing the exception is caught by the router
     * and becomes an error reply.
     */
    override fun handle(body: MessageReader?, reply: Responder<S>?) {
        if (body == null) {
            throw IOException("body is required")
        } else if (reply == null) {
            throw IOException("reply is required")
        } else {
            action(body, reply)
        }
    }

}
