package com.garvivel.expiry

import com.garvivel.admin.request.AdminServer
import com.garvivel.appcache.ApplicationTracker
import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import com.garvivel.lists.update.HttpProxyManager
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel

/**
 * Local admin server: binds a loopback socket, starts the background services
 * and hands every incoming admin connection to an [AdminServer] until the
 * socket is closed.
 */
class SocketServer() {
    private val port: Int = 3800
    private val serverChannel = ServerSocketChannel.open()
    val context: SyncService
    private val deviceService: HttpProxyManager
    private val networkService: UpdateChecker
    private val storageService: ApplicationTracker

    init {
        // A bind failure, such as the port being in use, aborts construction before any service is
        // created.
        serverChannel.bind(InetSocketAddress("127.0.0.1", port))
        SERVICE_LOGGER.debugWithArgs("Socket bound to port $port")
        // The context comes first because each service constructor takes it.
        this.context = SyncService(EditionInfo.PROVIDER.createEdition())
        this.deviceService = HttpProxyManager(context)
        this.networkService = UpdateChecker(context)
        this.storageService = ApplicationTracker(context)
        SERVICE_LOGGER.debug("--- Server initialized")
    }

    fun close() {
        try {
            // Errors while closing are logged and swallowed, so close() never throws IOException.
            serverChannel.close()
        } catch (ex: IOException) {
            SERVICE_LOGGER.warn("error while shutting down server")
        }
    }

    fun run() {
        SERVICE_LOGGER.debugWithArgs("Initialize Services")
        context.start()
        deviceService.start()
        networkService.start()
        storageService.start()

        try {
            (AdminServer(context)).use { adminServer ->
                SERVICE_LOGGER.debugWithArgs("Waiting admin connection on port {}", port)

                while (true) {
                    try {
                        // Closing the channel during a blocked accept raises
                        // AsynchronousCloseException, a subclass of ClosedChannelException, which
                        // breaks the loop.
                        val socket = serverChannel.accept()
                        adminServer.accept(socket)
                    } catch (ignored: ClosedChannelException) {
                        SERVICE_LOGGER.debugWithArgs("Socket closed. Stopping the server.")
                        break
                    }
                }
            }
        } finally {
            SERVICE_LOGGER.debugWithArgs("Shutting down Services")
            stopServices()
            // The context shuts down last, after the services built on it have stopped.
            context.shutdown(true)
        }
        SERVICE_LOGGER.debugWithArgs("Exit main thread.")
    }

    /**
     * Services stop in the reverse of their start order.
     */
    private fun stopServices() {
        storageService.stop()
        networkService.stop()
        deviceService.stop()
    }
}
