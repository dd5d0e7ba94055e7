package com.garvivel.admin.request

import com.garvivel.desktop.admin.MessageDispatcher.RequestCallBack
import com.garvivel.messaging.ReportCode

/**
 * Adapts getActiveProfile to the reply-handler signature for registration.
 */
internal class ActiveProfileReference(private val receiver: ActiveProfileHandler) : (RequestCallBack<ReportCode>) -> Unit {
    override fun invoke(reply: RequestCallBack<ReportCode>) {
        ActiveProfileHandler.getActiveProfile(receiver, reply)
    }

}
