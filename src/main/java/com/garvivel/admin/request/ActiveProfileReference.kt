/*
 * Adapts getActiveProfile to the reply-only handler signature, always calling it with the receiver
 * given here.
 */
package com.garvivel.admin.request

import com.garvivel.messaging.Responder
import com.garvivel.messaging.ReportCode

internal class ActiveProfileReference(private val receiver: ActiveProfileHandler) : (Responder<ReportCode>) -> Unit {
    override fun invoke(reply: Responder<ReportCode>) {
        ActiveProfileHandler.getActiveProfile(receiver, reply)
    }

}
