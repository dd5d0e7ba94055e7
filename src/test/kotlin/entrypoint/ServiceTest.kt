package entrypoint

import com.garvivel.cache.Algorithm
import com.garvivel.cache.PasswordHasher
import com.garvivel.desktop.session.PlatformHost
import com.garvivel.messaging.Connection2
import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.MessageWriter
import com.garvivel.messaging.NotificationDispatcher
import com.garvivel.messaging.NotificationType
import com.garvivel.messaging.ReportCode
import com.garvivel.messaging.RequestDispatcher
import com.garvivel.messaging.RequestType
import com.garvivel.messaging.Responder
import com.garvivel.model.AgeGroup
import com.garvivel.model.Gender
import com.garvivel.net.http.ErrorCode
import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.LicenseStatus
import jni.com.xooloo.desktop.windows.SystemUsers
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
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.util.Locale
import java.util.Properties
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import webservice.WebService

/**
 * Runs in its own working directory (target-.../service-run, see the pom), set up as the README's
 * start: manifest.properties, dict/ and xols/; the service makes its data folder ./service there.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
@Timeout(40)
class ServiceTest {

    private class Console : NotificationDispatcher() {
        val notifications = LinkedBlockingQueue<NotificationType>()
        val licences = LinkedBlockingQueue<LicenseStatus>()
        override fun onNotification(type: NotificationType, reader: MessageReader?) {
            notifications.add(type)
            if (type == NotificationType.LICENSE_STATUS) licences.add(reader!!.readEnum(LicenseStatus::class.java))
        }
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
    fun signInIsRefusedAndActivationMailResent() {
        val console = console()
        assertEquals(ReportCode.OK, console.session("erin"))
        val credentials = { w: MessageWriter -> w.writeString("parent@example.org").writeString("pw").writeLocale(Locale.FRANCE); Unit }
        // the licence server stand-in always refuses: its status and code reach the console
        val refusal = console.request(RequestType.SETUP, 1, credentials) { code, r -> listOf(code, r!!.readInt(), r.readString()) }
        assertEquals(listOf(ReportCode.WEB_SERVICE_ERROR, 403, ErrorCode.INACTIVE_ACCOUNT.value), refusal)
        assertEquals(ReportCode.OK, console.request(RequestType.SETUP, 7, credentials) { code, _ -> code })
    }

    @Test
    fun hostUsersAndIcon() {
        val console = console()
        assertEquals(ReportCode.OK, console.session("frank"))
        val group = console.request(RequestType.SETUP, 4, null) { code, r -> Triple(code, r!!.readString(), r.readList { it.readString().also { _ -> it.readNullableString() } }) }
        val users = SystemUsers.instance.users.keys.toList().let { if (it.size > 1) it + "__guest_account__" else it }
        assertEquals(Triple(ReportCode.OK, InetAddress.getLocalHost().hostName, users), group)
        // the host has no icon for a user
        assertEquals(ReportCode.OK to null, console.request(RequestType.SETUP, 8, { it.writeString(users.firstOrNull() ?: "nobody").writeString(null) }) { code, r -> code to r?.readBytes() })
    }

    @Test
    @Order(Int.MAX_VALUE - 1)
    fun profilesBehindAStoredLicence() {
        val console = console()
        assertEquals(ReportCode.OK, console.session("grace"))
        assertEquals(ReportCode.OK, console.request(RequestType.SETUP, 0, null) { code, _ -> code })
        // what a sign-in stores, written through the service's own store: the licence is pushed to the console
        val store = Service.getServerStatus(Service.getInstance())!!.licenseStore
        store.password = PasswordHasher.hash(Algorithm.BCRYPT, "secret")
        store.authToken = "test-token"
        store.setLicense(License(LicenseStatus.PREMIUM, "parent@example.org", false, System.currentTimeMillis() + 86_400_000, false))
        assertTrue(generateSequence { console.licences.poll(5, TimeUnit.SECONDS) }.any { it == LicenseStatus.PREMIUM })
        assertEquals(listOf(ReportCode.OK, ReportCode.INVALID_PARAMETER), listOf("secret", "wrong").map { pw ->
            console.request(RequestType.AUTH, 0, { it.writeString(pw) }) { code, _ -> code } })

        val uuid = "0b7e0f5c-7d35-4a43-9a52-6f8f2f6c1a01"
        val shared = "0b7e0f5c-7d35-4a43-9a52-6f8f2f6c1a02"
        // a new child and a shared profile (which has no gender)
        assertEquals(ReportCode.OK, console.request(RequestType.SETUP, 5, { w -> w.writeList(listOf(uuid, shared)) { it, id ->
            if (id == shared) it.writeInt(1).writeString(id).writeString("Family")
            else it.writeInt(2).writeString(id).writeString("Kid").writeEnum(Gender.BOY).writeLocalDate(LocalDate.of(2015, 3, 7))
            it.writeLocale(Locale.FRANCE).writeTimeZone(TimeZone.getTimeZone("Europe/Paris")) } }) { code, _ -> code })
        assertEquals(listOf(Triple(shared, "Family", null), Triple(uuid, "Kid", Gender.BOY)), console.request(RequestType.SETUP, 2, null) { _, r ->
            r!!.readList { val id = it.readString(); Triple(id, it.readString(), if (id == shared) it.readNullableString() else it.readEnum(Gender::class.java)) } })
        val user = PlatformHost.instance.sessionName.value!!
        assertEquals(uuid, console.request(RequestType.SETUP, 6, { w -> w.writeList(listOf(user)) { it, u -> it.writeString(u).writeString(uuid) } }) { _, r -> r!!.readNullableString() })
        val activeMode = { console.request(RequestType.PROFILES, 0, null) { _, r ->
            listOf(r!!.readString(), r.readString(), r.readEnum(Gender::class.java)).also { r.readLocalDate(); r.readTimeZone(); r.readLocale() } + r.readEnum(AgeGroup::class.java) } }
        assertEquals(listOf(uuid, "Kid", Gender.BOY, AgeGroup.Teenager), activeMode())

        // the parents' portal changes the filter mode on the server; the console's RESYNC brings it in
        (URL(webService.baseUri + "profiles/$uuid/sync").openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            doOutput = true
            setRequestProperty("X-Software-Token", "test-token")
            outputStream.use { it.write("""[{"type":"profile","properties":{"webfilter_mode":"child"}}]""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        console.sendNotification(NotificationType.RESYNC, null)
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (activeMode().last() != AgeGroup.Child) {
            assertTrue(System.nanoTime() < deadline)
            Thread.sleep(200)
        }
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
        webService.stop()
    }

    companion object {
        private lateinit var server: Thread
        private lateinit var webService: WebService

        @BeforeAll
        @JvmStatic
        fun start() {
            prepareWorkingDirectory()
            // the remote web service's stand-in, on this machine
            webService = WebService(0, File("xols")).start()
            System.setProperty("garvivel.server.uri", webService.baseUri)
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

/** Sets up the working directory as the README's start has it, with no data folder yet. */
internal fun prepareWorkingDirectory() {
    val root = Paths.get(System.getProperty("basedir"))
    Files.copy(root.resolve("manifest.properties"), Paths.get("manifest.properties"), StandardCopyOption.REPLACE_EXISTING)
    for (dir in listOf("dict", "xols")) {
        if (Files.notExists(Paths.get(dir))) Files.createSymbolicLink(Paths.get(dir), root.resolve(dir))
    }
    File("service").deleteRecursively()
}
