/*
 * Request handler that passes each incoming body and its reply callback to updateServiceState,
 * together with the owning session.
 */
package com.garvivel.service.control.app

import com.garvivel.desktop.admin.BodyReader
import com.garvivel.desktop.admin.MessageDispatcher

internal class ServiceStateUpdater(
    private val receiver: AppSession
) : (BodyReader, MessageDispatcher.RequestCallBack) -> Unit {
    override fun invoke(request: BodyReader, reply: MessageDispatcher.RequestCallBack) =
        updateServiceState(receiver, request, reply)
}
