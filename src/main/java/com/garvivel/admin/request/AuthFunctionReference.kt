package com.garvivel.admin.request

import com.garvivel.desktop.admin.BodyReader
import com.garvivel.desktop.admin.MessageDispatcher.RequestCallBack
import com.garvivel.messaging.ReportCode

/**
 * Adapts SessionController.auth to the body-handler signature so it can be registered without a
 * lambda; every call goes to the receiver given here.
 */
internal class AuthFunctionReference(private val receiver: SessionController) : (BodyReader, RequestCallBack<ReportCode>) -> Unit {

    override fun invoke(body: BodyReader, reply: RequestCallBack<ReportCode>) {
        SessionController.auth(receiver, body, reply)
    }

}
