/*
 * Handler installed on each new admin connection until its handshake completes. Only SESSION
 * requests are passed on, to AdminServer.handleSessionRequest with the action as the role code.
 * Any other request type closes the connection, and notifications are only logged.
 */
package com.garvivel.admin.request

import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.Responder
import com.garvivel.messaging.NotificationDispatcher
import com.garvivel.messaging.NotificationType
import com.garvivel.messaging.ReportCode
import com.garvivel.messaging.RequestType
import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER

internal class ConnectionCallbacks(private val server: AdminServer, private val connection: AdminConnection) : NotificationDispatcher() {

    protected override fun onNotification(not: NotificationType, reader: MessageReader?) {
        SERVICE_LOGGER.warn("Unexpected notification: {}", not)
    }

    override fun handleRequest(type: RequestType, action: Int, body: MessageReader?, reply: Responder<ReportCode>?) {
        // Any first request stops the five-second timer, even one that then closes the connection.
        connection.cancelTimeout()

        if (type == RequestType.SESSION) {
            AdminServer.handleSessionRequest(server, connection, action, body, reply)
        } else {
            connection.close()
        }
    }

}
