/*
 * Wraps a MessageConnection with the state the admin server keeps for each connection: the role
 * and session name set during the session handshake, and a pending timeout task. The handler
 * property reads and writes straight through to the wrapped connection.
 */
package com.garvivel.admin.request

import com.garvivel.messaging.MessageConnection
import com.garvivel.messaging.RequestDispatcher
import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledFuture

class AdminConnection(private val connection: MessageConnection): Closeable {

    var handler: RequestDispatcher<*, *>?
        get() = connection.handler
        set(value) { connection.handler = value }

    var role: Role? = null
    var sessionName: String? = null

    private var timeoutFuture: ScheduledFuture<*>? = null

    fun setTimeoutFuture(timeoutFuture: ScheduledFuture<*>?) {
        this.timeoutFuture = timeoutFuture
    }

    /**
     * Cancels without interrupting a task already running and clears the reference, so repeated
     * calls do nothing.
     */
    fun cancelTimeout() {
        timeoutFuture?.run {
            cancel(false)
            timeoutFuture = null
        }
    }

    /**
     * An IOException from onReset is only logged, so the cleanup steps after it still run.
     */
    fun closeHandler() {
        try {
            handler?.onReset()
        } catch (ioe: IOException) {
            SERVICE_LOGGER.warn("dispatch close error")
        }
    }

    fun serve(executor: ExecutorService): Unit = connection.serve(executor)

    override fun close() = connection.close()

}
