package com.garvivel.admin.request

import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.Responder
import com.garvivel.messaging.ReportCode

/**
 * Adapts SessionController.verifyPassword to the body-handler signature so it can be registered without a
 * lambda; every call goes to the receiver given here.
 */
internal class AuthFunctionReference(private val receiver: SessionController) : (MessageReader, Responder<ReportCode>) -> Unit {

    override fun invoke(body: MessageReader, reply: Responder<ReportCode>) {
        SessionController.verifyPassword(receiver, body, reply)
    }

}
