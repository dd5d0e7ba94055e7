package com.garvivel.admin.request

import com.garvivel.desktop.admin.BodyReader
import com.garvivel.desktop.admin.MessageDispatcher.RequestCallBack
import java.io.IOException

/**
 * This class is used when the action code itself is important, as opposed to the request
 * payload (or body).
 */
internal class ReplyRequestHandler<T : Enum<T>, S : Enum<S>>(private val action: (RequestCallBack<S>) -> Unit) : RequestHandler<T, S> {

    /**
     * Only reply is required; the body is ignored even when present.
     */
    override fun handle(body: BodyReader?, reply: RequestCallBack<S>?) {
        when (reply) {
            null -> throw IOException("body is required")
            else -> action(reply)
        }
    }

}
