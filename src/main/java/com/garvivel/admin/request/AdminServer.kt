/*
 * Accepts admin socket channels, serves each one on a shared pool and keeps every open connection
 * in a concurrent set. A new connection starts with ConnectionCallbacks as its handler and a
 * five-second timer that closes it. The first request cancels that timer, and a session request
 * then sets the role and session name and installs a SessionController for admins or an AppSession
 * for agents. When serving ends, the connection is reset and removed from the set; close() does
 * the same for every remaining connection and then shuts down both pools.
 */
package com.garvivel.admin.request

import com.google.common.collect.Sets
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.MessageConnection
import com.garvivel.messaging.Responder
import com.garvivel.messaging.NotificationType
import com.garvivel.messaging.ReportCode
import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import com.garvivel.expiry.SyncService
import com.garvivel.service.control.app.AppSession
import java.io.Closeable
import java.io.IOException
import java.nio.channels.SocketChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class AdminServer(private val config: SyncService) : Closeable {

    /**
     * Both pools use non-daemon threads, which keep the JVM alive while they exist; close() shuts
     * both pools down.
     */
    private val clientPool: ExecutorService = Executors.newCachedThreadPool(ThreadFactoryBuilder().setDaemon(false).setNameFormat("adm-cnt-%d").build())
    private val timeoutScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(ThreadFactoryBuilder().setDaemon(false).setNameFormat("adm-timeout-%d").build())

    /**
     * Used both by the duplicate-session check and by close(), and is changed concurrently by the
     * serving threads.
     */
    private val sessions: MutableSet<AdminConnection> = Sets.newConcurrentHashSet()

    fun accept(channel: SocketChannel) {
        // prepare connection
        val connection = AdminConnection(MessageConnection(channel))
        // The handler is set before serving starts, so the first message reaches the session
        // handshake.
        connection.handler = ConnectionCallbacks(this, connection)
        sessions.add(connection)

        // schedule timeout
        connection.setTimeoutFuture(timeoutScheduler.schedule({ closeConnection(connection) }, 5, TimeUnit.SECONDS))

        // serve the connection
        clientPool.execute { serveConnection(connection, this) }
    }

    /**
     * For each connection, its handler is reset and detached and its timer cancelled before the
     * connection is closed.
     */
    override fun close() {
        // close connection(s)
        for (conn in sessions) {
            conn.closeHandler()
            conn.handler = null
            conn.cancelTimeout()
            conn.close()
        }
        sessions.clear()
        // stop pools
        timeoutScheduler.shutdown()
        // shutdown() accepts no new tasks but does not interrupt tasks already running.
        clientPool.shutdown()
    }

    companion object {
        /**
         * Runs as the timeout task and only closes the connection; it neither resets the handler
         * nor removes the connection from sessions.
         */
        private fun closeConnection(connection: AdminConnection) {
            connection.close()
        }

        // serve a connection
        private fun serveConnection(connection: AdminConnection, server: AdminServer) {
            // A normal return is logged at debug and any exception as a lost connection; in both
            // cases the cleanup below runs.
            try {
                connection.serve(server.clientPool)
                SERVICE_LOGGER.debugWithArgs("{} connection closed", connection.role)
            } catch (e: Exception) {
                SERVICE_LOGGER.warnWithCause(e, "{} connection lost", connection.role)
            }

            // close on exit
            connection.closeHandler()
            connection.handler = null
            server.sessions.remove(connection)
            // Cancels the timer in case serving ended before any request arrived.
            connection.cancelTimeout()
        }

        /**
         * The role comes from the request's action code: 0 is admin, 1 is agent, and any other
         * value closes the connection without a reply. A missing reply or a missing body string
         * throws IOException.
         */
        fun handleSessionRequest(server: AdminServer, connection: AdminConnection, role: Int, body: MessageReader?, reply: Responder<ReportCode>?) {
            if (reply == null) throw IOException("session request must support reply")
            when (role) {
                0 -> connection.role = Role.ADMIN
                1 -> connection.role = Role.AGENT
                else -> {
                    connection.close()
                    return
                }
            }

            // we read body (session name)
            body?.readString()?.let { sessionName ->
                connection.sessionName = sessionName
            } ?: throw IOException("missing required body")

            // An empty session name also closes the connection without a reply.
            if (connection.sessionName.isNullOrEmpty()) {
                connection.close()
                return
            }

            // Another connection with the same name and role rejects this one: it replies
            // SESSION_ALREADY_EXIST, passing close as the send callback. For example, a second
            // agent named "x" is refused, while an admin and an agent both named "x" can coexist.
            server.sessions.firstOrNull { other ->
                other !== connection && connection.sessionName == other.sessionName && connection.role == other.role
            }?.run {
                // closing this connection
                reply.send(ReportCode.SESSION_ALREADY_EXIST) { connection.close() }
                if (this.role == Role.ADMIN) {
                    val cb = this.handler as SessionController
                    // When the existing connection is an admin, its handler is cast to the
                    // SessionController installed for admins below and told to reopen its console.
                    cb.sendNotification(NotificationType.CONSOLE_REOPEN, null)
                }
                return
            }

            // send the OK message
            reply.send(ReportCode.OK)

            // we setup auth for admin role
            when (connection.role!!) {
                // Replacing ConnectionCallbacks here sends later requests to the role's handler
                // instead of the handshake.
                Role.ADMIN -> {
                    SERVICE_LOGGER.debugWithArgs("[{}] admin connection ok", connection.sessionName)
                    connection.handler = SessionController(server.config)
                }
                Role.AGENT -> {
                    assert(connection.role == Role.AGENT)
                    SERVICE_LOGGER.debugWithArgs("[{}] agent connection ok", connection.sessionName)
                    // requireNotNull cannot fail here, because null or empty names have already
                    // returned above.
                    connection.handler = AppSession(server.config, requireNotNull(connection.sessionName))
                }
            }
        }

    }

}
