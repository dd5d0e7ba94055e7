package com.garvivel.admin.request

import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.Responder
import java.io.IOException

/**
 * This class is used when the action code itself is important, as opposed to the request
 * payload (or body).
 */
internal class ReplyRequestHandler<T : Enum<T>, S : Enum<S>>(private val action: (Responder<S>) -> Unit) : RequestHandler<T, S> {

    /**
     * Only reply is required; the body is ignored even when present.
     */
    override fun handle(body: MessageReader?, reply: Responder<S>?) {
        when (reply) {
            null -> throw IOException("reply is required")
            else -> action(reply)
        }
    }

}
