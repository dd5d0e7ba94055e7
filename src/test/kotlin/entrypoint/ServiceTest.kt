package entrypoint

import com.garvivel.messaging.Connection2
import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.MessageWriter
import com.garvivel.messaging.NotificationDispatcher
import com.garvivel.messaging.NotificationType
import com.garvivel.messaging.ReportCode
import com.garvivel.messaging.RequestDispatcher
import com.garvivel.messaging.RequestType
import com.garvivel.messaging.Responder
import com.garvivel.net.report.model.LicenseStatus
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.Timeout
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs in its own working directory (target-.../service-run, see the pom), set up as the README's
 * start: manifest.properties, dict/ and xols/; the service makes its data folder ./service there.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
@Timeout(40)
class ServiceTest {

    private class Console : NotificationDispatcher() {
        val notifications = LinkedBlockingQueue<NotificationType>()
        override fun onNotification(type: NotificationType, reader: MessageReader?) { notifications.add(type) }
        override fun handleRequest(type: RequestType, subtype: Int, reader: MessageReader?, responder: Responder<ReportCode>?) {}

        fun <T> request(type: RequestType, subtype: Int, writer: ((MessageWriter) -> Unit)?, read: (ReportCode?, MessageReader?) -> T): T {
            val result = CompletableFuture<T>()
            send(type, subtype, writer, { code, reader -> result.complete(read(code, reader)); true })
            return result.get(10, TimeUnit.SECONDS)
        }

        fun session(name: String) = request(RequestType.SESSION, 0, { it.writeString(name) }) { code, _ -> code }
    }

    private val connections = ArrayList<Connection2>()

    private fun console() = Console().also { console ->
        val connection = Connection2(SocketChannel.open(InetSocketAddress("127.0.0.1", 3800)))
        connection.handler = console
        thread(isDaemon = true) { runCatching { connection.serve(null) } }
        connections.add(connection)
    }

    @AfterEach
    fun close() = connections.forEach { it.close() }

    @Test
    fun consoleSessionIsOneByName() {
        val first = console()
        assertEquals(ReportCode.OK, first.session("alice"))
        // a first request is read once the console's handler is in place (the OK goes out before)
        assertEquals(ReportCode.OK, first.request(RequestType.SETUP, 0, null) { code, _ -> code })
        assertEquals(ReportCode.SESSION_ALREADY_EXIST, console().session("alice"))
        // the first console may also get its LICENSE_STATUS
        assertTrue(generateSequence { first.notifications.poll(5, TimeUnit.SECONDS) }.any { it == NotificationType.CONSOLE_REOPEN })
        assertTrue(Files.exists(Paths.get("service", "data.db")))
    }

    @Test
    fun silentConnectionIsClosedAfterFiveSeconds() {
        SocketChannel.open(InetSocketAddress("127.0.0.1", 3800)).use { socket ->
            val start = System.nanoTime()
            assertEquals(-1, socket.read(ByteBuffer.allocate(16)))
            assertTrue(System.nanoTime() - start > TimeUnit.MILLISECONDS.toNanos(4500))
        }
    }

    @Test
    fun setupStatus() {
        val console = console()
        assertEquals(ReportCode.OK, console.session("bob"))
        val status = console.request(RequestType.SETUP, 0, null) { code, r ->
            listOf(code, r!!.readString(), r.readString(), r.readInt(), r.readEnum(LicenseStatus::class.java), r.readNullableString(),
                r.readBoolean(), r.readLong(), r.readBoolean(), r.readBoolean(), r.readNullableString())
        }
        val manifest = Properties().apply { File("manifest.properties").reader().use { load(it) } }
        // no licence is stored (the console goes to its login), no profile is configured, no current profile
        val noLicence = listOf(LicenseStatus.UNDEFINED, null, false, 0L, false)
        assertEquals(listOf(ReportCode.OK, manifest["X-Product"], manifest["Version"], 1) + noLicence + listOf(false, null), status)
    }

    @Test
    @Order(Int.MAX_VALUE)
    fun stopDropsTheAgentsProxyAndEndsTheServer() {
        // an agent (role 1, length-prefixed bodies) gets its proxy configuration once connected
        val pushed = LinkedBlockingQueue<NotificationType>()
        val agent = object : RequestDispatcher<RequestType, ReportCode>(RequestType::class.java, ReportCode::class.java, false) {
            override fun onMessage(type: RequestType, subtype: Int, reader: MessageReader?, responder: Responder<ReportCode>?) {
                pushed.add(NotificationType.values()[subtype])
            }
        }
        val connection = Connection2(SocketChannel.open(InetSocketAddress("127.0.0.1", 3800))).also { connections.add(it) }
        connection.handler = agent
        thread(isDaemon = true) { runCatching { connection.serve(null) } }
        val reply = CompletableFuture<ReportCode?>()
        agent.send(RequestType.SESSION, 1, { it.writeString("carol") }, { code, _ -> reply.complete(code) })
        assertEquals(ReportCode.OK, reply.get(10, TimeUnit.SECONDS))
        val proxyPushed = { generateSequence { pushed.poll(5, TimeUnit.SECONDS) }.any { it == NotificationType.PROXY_CONFIGURATION } }
        assertTrue(proxyPushed())

        Service.windowsService(arrayOf("stop"))
        assertTrue(proxyPushed())
        server.join(15000)
        assertFalse(server.isAlive)
        assertTrue(runCatching { SocketChannel.open(InetSocketAddress("127.0.0.1", 3800)) }.isFailure)
    }

    companion object {
        private lateinit var server: Thread

        @BeforeAll
        @JvmStatic
        fun start() {
            val root = Paths.get(System.getProperty("basedir"))
            Files.copy(root.resolve("manifest.properties"), Paths.get("manifest.properties"), StandardCopyOption.REPLACE_EXISTING)
            for (dir in listOf("dict", "xols")) {
                if (Files.notExists(Paths.get(dir))) Files.createSymbolicLink(Paths.get(dir), root.resolve(dir))
            }
            File("service").deleteRecursively()
            server = thread { Service.main(arrayOf()) }
            // the service is up once the port accepts
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            while (runCatching { SocketChannel.open(InetSocketAddress("127.0.0.1", 3800)).close() }.isFailure) {
                check(System.nanoTime() < deadline && server.isAlive) { "service did not start" }
                Thread.sleep(200)
            }
        }
    }
}
