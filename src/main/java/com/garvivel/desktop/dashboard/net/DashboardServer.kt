package com.garvivel.desktop.dashboard.net

import com.garvivel.messaging.MessageWriter as Builder
import com.garvivel.messaging.MessageConnection as Connection
import com.garvivel.messaging.NotificationDispatcher as Dispatcher
import com.garvivel.messaging.RequestType as MessageType
import com.garvivel.messaging.NotificationType as Notification
import com.garvivel.messaging.MessageReader as Reply
import com.garvivel.messaging.Responder as Request
import com.garvivel.messaging.ReportCode as Status
import com.garvivel.desktop.c.OSBridge
import com.garvivel.desktop.dashboard.LOG

import java.io.IOException
import java.nio.channels.SocketChannel

import javafx.application.Platform
import javafx.beans.property.IntegerProperty
import javafx.beans.property.ReadOnlyIntegerProperty
import javafx.beans.property.ReadOnlyObjectProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.concurrent.Service
import javafx.concurrent.Task
import javafx.concurrent.WorkerStateEvent

class DashboardServer
{
    /**
     * This is the state of the dashboard service
     */
    enum class State {
        READY,
        CONNECTING,
        CONNECTED
    }

    /**
     * This is the service that opens the socket connection to the daemon.
     */
    private val _cntService = object : Service<SocketChannel>()
    {
        // The port defaults to 3800 and is read each time a task is created, so a restart uses the
        // current value.
        val portProperty: IntegerProperty by lazy { SimpleIntegerProperty(this, "port", 3800) }

        val port: Int
            get() = portProperty.get()

        override fun createTask(): Task<SocketChannel>
        {
            return ConnectionTask(port)
        }
    }

    /**
     * This is the current session connection to the daemon.
     */
    private var _cnt: Connection? = null

    /**
     * This is the dispatcher for the connection
     */
    private var _dispatcher: Dispatcher? = null

    /**
     * This is the property that points to the current state of the dashboard server.
     */
    private val _stateProperty: SimpleObjectProperty<State> by lazy { SimpleObjectProperty(this, "state", State.READY) }
    val stateProperty: ReadOnlyObjectProperty<State>
        get() = _stateProperty

    /**
     * This is the current state of the service.
     */
    var state: State
        get() = _stateProperty.get()
        private set(value)
        {
            _stateProperty.set(value)
        }

    /**
     * Number of connection attempts, mirrored from the work done by the connection service.
     */
    private val _retryCountProperty: SimpleIntegerProperty by lazy { SimpleIntegerProperty(this, "retryCount", 0) }
    val retryCountProperty: ReadOnlyIntegerProperty
        get() = _retryCountProperty

    init
    {
        // First we make sure that retryCount reflects the number of connection trials.
        _retryCountProperty.bind(_cntService.workDoneProperty())

        // Second we connect the available service event.
        _cntService.setOnSucceeded { event -> onConnected(event) }
    }

    // MARK: - Sessions

    private fun openSession()
    {
        val userName = OSBridge.current().currentUser
        // The session reply may come on the read thread, so the CONNECTED state is set through
        // Platform.runLater; any status other than OK exits the application.
        _dispatcher!!.send(MessageType.SESSION, 0, { p -> p.writeString(userName) }, { s, r ->
            if (s == Status.OK) Platform.runLater { state = State.CONNECTED }
            else
            {
                LOG.error("Create Session: {}", s)
                Platform.exit()
            }
            // Returning true from the reply handler on every path, here and in send(), is the same
            // value for every reply.
            true
        })
    }

    // MARK: - Notifications

    var _nhandler: ((Notification, Reply?) -> Unit)? = null
    fun setNotificationHandler(value: (Notification, Reply?) -> Unit)
    {
        _nhandler = value
    }

    // MARK: - Connecting

    /**
     * When this callback is called, it means that the socket has been opened. But before
     * declaring to be connected and use the socket, we need to have a valid session.
     */
    private fun onConnected(event: WorkerStateEvent)
    {
        // Success can arrive after stop() has reset the state to READY; only a connection
        // requested while CONNECTING is adopted, so a late socket is dropped.
        if (state != State.CONNECTING)
            return
        // A succeeded service with no value leaves the state at CONNECTING and starts no read
        // loop.
        val cnt = Connection(_cntService.value ?: return)
        _cnt = cnt
        _dispatcher = object : Dispatcher()
        {
            override fun onNotification(type: Notification, reader: Reply?)
            {
                _nhandler?.invoke(type, reader)
            }

            override fun handleRequest(type: MessageType, subtype: Int, reader: Reply?, responder: Request<Status>?)
            {
                // Requests from the daemon are all answered NOT_SUPPORTED; messages that expect no
                // reply are ignored.
                if (responder == null) return
                responder.send(Status.NOT_SUPPORTED, null)
            }
        }
        // The listener is attached before the session request goes out, so the SESSION reply has a
        // dispatcher to reach.
        cnt.handler = _dispatcher
        openSession()

        // Starting the read loop
        Thread {
            try
            {
                _cnt!!.serve(null)
            }
            catch (e: IOException)
            {
                LOG.errorWithCause(e, "connection lost")
            }

            // When the dispatcher disconnects, we need to reconnect.
            Platform.runLater { reconnect() }
        }.start()
    }

    /**
     * When the connection is lost, we are reattempting to connect.
     */
    private fun reconnect()
    {
        // After stop() the state is READY, so a read loop ending because the connection was closed
        // does not trigger a new attempt.
        if (state != State.CONNECTED && state != State.CONNECTING) return
        state = State.CONNECTING
        _cntService.restart()
    }

    // MARK: - Service Controls

    fun start()
    {
        // start() is only valid from READY; call stop() first to start again.
        if (state != State.READY)
            throw IllegalStateException("Service MUST be ready to be started.")
        state = State.CONNECTING
        _cntService.start()
    }

    fun stop()
    {
        if (state == State.READY) return
        state = State.READY
        // reset() after cancel() returns the Service to READY so a later start() is allowed.
        _cntService.cancel()
        _cntService.reset()
        _cnt?.close()
        _cnt = null
    }

    // MARK: - Sending

    fun send(type: MessageType, subtype: Int, onReply: (Status, Reply?) -> Unit)
    {
        // Before the first connection there is no dispatcher and the send is silently dropped, so
        // onReply is never called.
        val d = _dispatcher ?: return
        d.send(type, subtype, null, { s, r ->
            onReply.invoke(s!!, r)
            true
        })
    }

    fun send(type: MessageType, subtype: Int, writer: ((Builder) -> Unit)?, onReply: (Status, Reply?) -> Unit)
    {
        val d = _dispatcher ?: return
        d.send(type, subtype, writer, { s, r ->
            onReply.invoke(s!!, r)
            true
        })
    }

    fun <Obj> send(type: MessageType, subtype: Int, writer: (Builder, Obj) -> Builder, body: Obj, onReply: (Status, Reply?) -> Unit)
    {
        val d = _dispatcher ?: return
        d.send(type, subtype, { b -> writer(b, body) }, { s, r ->
            onReply.invoke(s!!, r)
            true
        })
    }

    fun notify(type: Notification, writer: ((Builder) -> Unit)?)
    {
        val d = _dispatcher ?: return
        d.sendNotification(type, writer)
    }
}
