/*
 * Specializes the request dispatcher for RequestType requests and ReportCode responses, with
 * buffering on, and splits incoming traffic into one-way notifications and ordinary requests.
 * sendNotification sends a NOTIFICATION request whose subtype is the code toOrdinal gives for the
 * notification type, and it registers no response handler. onMessage is final, so subclasses take
 * part only through onNotification and handleRequest.
 */
package com.garvivel.messaging

import com.garvivel.logging.LoggerHolder
import com.garvivel.messaging.EnumCodes.fromOrdinal
import com.garvivel.messaging.EnumCodes.toOrdinal
import java.io.IOException

abstract class NotificationDispatcher protected constructor() :
    RequestDispatcher<RequestType, ReportCode>(RequestType::class.java, ReportCode::class.java, true) {

    fun sendNotification(type: NotificationType, writer: ((MessageWriter) -> Unit)?) {
        send(RequestType.NOTIFICATION, toOrdinal(type), writer)
    }

    protected abstract fun onNotification(type: NotificationType, reader: MessageReader?)

    protected abstract fun handleRequest(
        type: RequestType,
        subtype: Int,
        reader: MessageReader?,
        responder: Responder<ReportCode>?
    )

    final override fun onMessage(
        type: RequestType,
        subtype: Int,
        reader: MessageReader?,
        responder: Responder<ReportCode>?
    ) {
        if (type == RequestType.NOTIFICATION) {
            // notifications are one-way and never get a responder
            assert(responder == null)
            try {
                // An IOException thrown while handling a notification is logged and not rethrown,
                // so dispatch continues with the next message.
                onNotification(fromOrdinal(subtype, NotificationType::class.java), reader)
            } catch (e: IOException) {
                LoggerHolder.logger.error("Notification handling exception", e)
            }
        } else {
            handleRequest(type, subtype, reader, responder)
        }
    }
}
