package com.garvivel.messaging

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class MessageConnectionTest {

    // chunked = true is the console link (NotificationDispatcher), false the agent link (AppSession)
    private fun dispatcher(chunked: Boolean) =
        object : RequestDispatcher<RequestType, ReportCode>(RequestType::class.java, ReportCode::class.java, chunked) {
            override fun onMessage(type: RequestType, subtype: Int, reader: MessageReader?, responder: Responder<ReportCode>?) {
                val name = reader!!.readString()
                val alias = reader.readNullableString()
                responder!!.sendBody { it.writeString("$type/$subtype $name").writeString(alias).writeBytes(byteArrayOf(1, 2)) }
            }
        }

    private fun MessageConnection.start(d: RequestDispatcher<*, *>) = apply {
        handler = d
        // The thread is a daemon, so a serve loop still blocked after the test cannot keep the JVM
        // alive.
        Thread { serve(null) }.apply { isDaemon = true }.start()
    }

    @ParameterizedTest
    @ValueSource(booleans = [true, false])
    fun requestAndReply(chunked: Boolean) {
        // Port 0 lets the system pick a free port; the client connects first, and accept takes
        // that connection from the backlog.
        val server = ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val client = SocketChannel.open(server.localAddress)
        val service = MessageConnection(server.accept()).start(dispatcher(chunked))
        val console = dispatcher(chunked)
        val clientConnection = MessageConnection(client).start(console)
        val result = CompletableFuture<List<Any?>>()
        // A null string is written here and must come back as null, not as an empty string.
        console.send(RequestType.SETUP, 8, { it.writeString("bob").writeString(null) }, { code, r ->
            result.complete(listOf(code, r!!.readString(), r.readNullableString(), r.readBytes()!!.toList()))
        })
        // get waits at most 5 seconds, so a lost reply fails the test instead of hanging it.
        assertEquals(listOf(ReportCode.OK, "SETUP/8 bob", null, listOf<Byte>(1, 2)), result.get(5, TimeUnit.SECONDS))
        clientConnection.close()
        service.close()
        server.close()
    }
}
