/*
 * Background JavaFX task that connects a socket channel to the local service on the given port. It
 * keeps retrying once a second until it connects or is cancelled. call makes one quick attempt,
 * then loops, updating message and progress before each wait. _connect makes a single attempt and
 * returns the open channel or null. The result is null after cancellation or interruption.
 */
package com.garvivel.desktop.dashboard.net

import com.garvivel.a.a.L10n
import com.garvivel.logging.LoggerHolder
import com.garvivel.desktop.dashboard.RSRC
import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.channels.SocketChannel
import javafx.concurrent.Task

class ConnectionTask(private val _port: Int) : Task<SocketChannel>() {

  init {
    updateTitle(L10n.translate(RSRC, "Démarrage de lʼApplication"))
  }

  private fun _connect(serverAddress: SocketAddress, timeout: Int): SocketChannel? {

    val ch: SocketChannel
    try {
      ch = SocketChannel.open()
    } catch (e: IOException) {
      // Failing to open a channel at all is treated as unrecoverable, unlike a failed connect.
      throw AssertionError("Socket Channel creation failed", e)
    }

    try {

      updateMessage(L10n.translate(RSRC, "Connexion…"))
      ch.socket().connect(serverAddress, timeout)
      assert(ch.isConnected)
      return ch

    } catch (e: IOException) {

      // Connection with the service failed
      LoggerHolder.logger.warn("Connection failed.", e)
      try {
        // Close the unconnected channel so a failed retry does not leak it.
        ch.close()
      } catch (e1: IOException) {
        LoggerHolder.logger.warn("Channel closing error.", e1)
      }
      return null
    }
  }

  override fun call(): SocketChannel? {

    // Try to connect to server first...
    val serverAddress = InetSocketAddress("127.0.0.1", _port)
    var channel: SocketChannel? = _connect(serverAddress, 500)
    if (channel != null) {
      return channel
    }

    var i = 1
    do {
      // Wait a little bit to use the server
      updateMessage(L10n.translate(RSRC, "En attente du service"))
      // Progress counts retries: the first wait reports 1, the second 2, and so on.
      updateProgress((i++).toLong(), 1000000)
      try {
        Thread.sleep(1000)
      } catch (e1: InterruptedException) {
        // Task cancelled
        return null
      }

      // Retries allow 1000 ms to connect, compared with 500 ms for the first attempt.
      channel = _connect(serverAddress, 1000)
      if (channel != null) {
        return channel
      }

    } while (!isCancelled)

    return null
  }

}
