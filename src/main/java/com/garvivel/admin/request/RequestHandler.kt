/*
 * Contract that RequestRouter stores for each key; its implementations throw IOException when an
 * argument they need is null.
 */
package com.garvivel.admin.request

import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.Responder

/**
 * Describe an abstract request handler
 */
internal interface RequestHandler<T : Enum<T>, S : Enum<S>> {
    fun handle(body: MessageReader?, reply: Responder<S>?)
}
