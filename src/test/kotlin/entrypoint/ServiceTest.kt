package entrypoint

import com.garvivel.auth.login.buildStatusRequest
import com.garvivel.cache.Algorithm
import com.garvivel.cache.PasswordHasher
import com.garvivel.desktop.session.PlatformHost
import com.garvivel.desktop.session.UserProfileManager
import com.garvivel.expiry.ManifestReader
import com.garvivel.expiry.ServiceLogHolder
import com.garvivel.expiry.UpdateChecker
import com.garvivel.messaging.MessageConnection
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
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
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
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.LocalDate
import java.util.Base64
import java.util.Locale
import java.util.Properties
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.concurrent.thread
import webservice.WebService

/**
 * Runs in its own working directory (target-.../service-run, see the pom), set up as the README's
 * start: manifest.properties, dict/ and xols/; the service makes its data folder ./service there.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
@Timeout(40)
class ServiceTest {

    /**
     * Records every notification by type, and the value of each LICENSE_STATUS.
     */
    private class Console : NotificationDispatcher() {
        val notifications = LinkedBlockingQueue<NotificationType>()
        val licences = LinkedBlockingQueue<LicenseStatus>()
        override fun onNotification(type: NotificationType, reader: MessageReader?) {
            notifications.add(type)
            // Only LICENSE_STATUS has its value read, and the value is read here in the callback.
            if (type == NotificationType.LICENSE_STATUS) licences.add(reader!!.readEnum(LicenseStatus::class.java))
        }
        override fun handleRequest(type: RequestType, subtype: Int, reader: MessageReader?, responder: Responder<ReportCode>?) {}

        fun <T> request(type: RequestType, subtype: Int, writer: ((MessageWriter) -> Unit)?, read: (ReportCode?, MessageReader?) -> T): T {
            val result = CompletableFuture<T>()
            send(type, subtype, writer, { code, reader -> result.complete(read(code, reader)); true })
            // Blocks for up to ten seconds on the reply.
            return result.get(10, TimeUnit.SECONDS)
        }

        /**
         * Subtype 0 opens a console session. The agent uses subtype 1.
         */
        fun session(name: String) = request(RequestType.SESSION, 0, { it.writeString(name) }) { code, _ -> code }
    }

    private val connections = ArrayList<MessageConnection>()

    private fun console() = connect(Console(), connections)

    private fun context() = Service.getSyncService(Service.getInstance())!!

    @AfterEach
    fun close() = connections.forEach { it.close() }

    @Test
    fun consoleSessionIsOneByName() {
        val first = console()
        assertEquals(ReportCode.OK, first.session("alice"))
        // a first request is read once the console's handler is in place (the OK goes out before)
        assertEquals(ReportCode.OK, first.request(RequestType.SETUP, 0, null) { code, _ -> code })
        // A second console of the same name is refused, and the first is told CONSOLE_REOPEN.
        assertEquals(ReportCode.SESSION_ALREADY_EXIST, console().session("alice"))
        // the first console may also get its LICENSE_STATUS
        assertTrue(generateSequence { first.notifications.poll(5, TimeUnit.SECONDS) }.any { it == NotificationType.CONSOLE_REOPEN })
        assertTrue(Files.exists(Paths.get("service", "data.db")))
    }

    @Test
    fun silentConnectionIsClosedAfterFiveSeconds() {
        SocketChannel.open(InetSocketAddress("127.0.0.1", 3800)).use { socket ->
            val start = System.nanoTime()
            // -1 means the service closed the socket. The 4500 ms bound leaves half a second of
            // slack on the five seconds.
            assertEquals(-1, socket.read(ByteBuffer.allocate(16)))
            assertTrue(System.nanoTime() - start > TimeUnit.MILLISECONDS.toNanos(4500))
        }
    }

    @Test
    fun setupStatus() {
        val console = console()
        assertEquals(ReportCode.OK, console.session("bob"))
        // The reads must follow the reply's field order, since each value is read in turn.
        val status = console.request(RequestType.SETUP, 0, null) { code, r ->
            listOf(code, r!!.readString(), r.readString(), r.readInt(), r.readEnum(LicenseStatus::class.java), r.readNullableString(),
                r.readBoolean(), r.readLong(), r.readBoolean(), r.readBoolean(), r.readNullableString())
        }
        val manifest = Properties().apply { File("manifest.properties").reader().use { load(it) } }
        // no licence is stored (the console goes to its login), no profile is configured, no current profile
        val noLicence = listOf(LicenseStatus.UNDEFINED, null, false, 0L, false)
        assertEquals(listOf(ReportCode.OK, manifest["X-Product"], manifest["Version"], 1) + noLicence + listOf(false, null), status)
        // a key the file lacks is left out, as the jar manifest's
        assertEquals(mapOf("Version" to manifest["Version"]), ManifestReader.readManifestAttributes("Version", "X-Missing").first)
    }

    @Test
    fun signInIsRefusedAndActivationMailResent() {
        val console = console()
        assertEquals(ReportCode.OK, console.session("erin"))
        // Email, password and locale, sent both to sign in (subtype 1) and to resend the mail
        // (subtype 7).
        val credentials = { w: MessageWriter -> w.writeString("parent@example.org").writeString("pw").writeLocale(Locale.FRANCE); Unit }
        // the licence server stand-in always refuses: its status and code reach the console
        val refusal = console.request(RequestType.SETUP, 1, credentials) { code, r -> listOf(code, r!!.readInt(), r.readString()) }
        // The HTTP status 403 and the server's error code reach the console as they were sent.
        assertEquals(listOf(ReportCode.WEB_SERVICE_ERROR, 403, ErrorCode.INACTIVE_ACCOUNT.value), refusal)
        assertEquals(ReportCode.OK, console.request(RequestType.SETUP, 7, credentials) { code, _ -> code })
    }

    @Test
    fun hostUsersAndIcon() {
        val console = console()
        assertEquals(ReportCode.OK, console.session("frank"))
        // Each user entry carries a nullable string after the name, which is read and dropped.
        val group = console.request(RequestType.SETUP, 4, null) { code, r -> Triple(code, r!!.readString(), r.readList { it.readString().also { _ -> it.readNullableString() } }) }
        // With more than one user, the guest account entry comes last.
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
        val store = context().licenseStore
        store.password = PasswordHasher.hash(Algorithm.BCRYPT, "secret")
        store.authToken = "test-token"
        // Expires one day from now.
        store.setLicense(License(LicenseStatus.PREMIUM, "parent@example.org", false, System.currentTimeMillis() + 86_400_000, false))
        assertTrue(generateSequence { console.licences.poll(5, TimeUnit.SECONDS) }.any { it == LicenseStatus.PREMIUM })
        // Only the stored password passes AUTH.
        assertEquals(listOf(ReportCode.OK, ReportCode.INVALID_PARAMETER), listOf("secret", "wrong").map { pw ->
            console.request(RequestType.AUTH, 0, { it.writeString(pw) }) { code, _ -> code } })

        val uuid = "0b7e0f5c-7d35-4a43-9a52-6f8f2f6c1a01"
        val shared = "0b7e0f5c-7d35-4a43-9a52-6f8f2f6c1a02"
        // a new child and a shared profile (which has no gender)
        assertEquals(ReportCode.OK, console.request(RequestType.SETUP, 5, { w -> w.writeList(listOf(uuid, shared)) { it, id ->
            if (id == shared) it.writeInt(1).writeString(id).writeString("Family")
            else it.writeInt(2).writeString(id).writeString("Kid").writeEnum(Gender.BOY).writeLocalDate(LocalDate.of(2015, 3, 7))
            it.writeLocale(Locale.FRANCE).writeTimeZone(TimeZone.getTimeZone("Europe/Paris")) } }) { code, _ -> code })
        // The shared profile has a nullable string where the child has a gender.
        assertEquals(listOf(Triple(shared, "Family", null), Triple(uuid, "Kid", Gender.BOY)), console.request(RequestType.SETUP, 2, null) { _, r ->
            r!!.readList { val id = it.readString(); Triple(id, it.readString(), if (id == shared) it.readNullableString() else it.readEnum(Gender::class.java)) } })
        val user = PlatformHost.instance.sessionName.value!!
        // Assigns this session's user to the child. The reply is the assigned profile id.
        assertEquals(uuid, console.request(RequestType.SETUP, 6, { w -> w.writeList(listOf(user)) { it, u -> it.writeString(u).writeString(uuid) } }) { _, r -> r!!.readNullableString() })
        val activeMode = { console.request(RequestType.PROFILES, 0, null) { _, r ->
            listOf(r!!.readString(), r.readString(), r.readEnum(Gender::class.java)).also { r.readLocalDate(); r.readTimeZone(); r.readLocale() } + r.readEnum(AgeGroup::class.java) } }
        assertEquals(listOf(uuid, "Kid", Gender.BOY, AgeGroup.Teenager), activeMode())

        // the parents' portal changes the filter mode on the server; the console's RESYNC brings it in
        (URL(webService.baseUri + "profiles/$uuid/sync").openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            doOutput = true
            // The token must be the one stored above.
            setRequestProperty("X-Software-Token", "test-token")
            outputStream.use { it.write("""[{"type":"profile","properties":{"webfilter_mode":"child"}}]""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        console.sendNotification(NotificationType.RESYNC, null)
        waitFor { activeMode().last() == AgeGroup.Child }
    }

    @Test
    fun aLoneUserSetWithoutProfileLeavesTheOthersWithoutOne() = UserProfileManager(Paths.get("service", "users.db")).use { users ->
        users.saveProfiles(listOf("alice" to null))
        assertEquals(listOf(null, null), listOf(users.getProfile("alice"), users.getProfile("bob")))
    }

    @Test
    fun installedApplicationsAreSentOnResync() {
        // an application the host reported by name, and a stored token (a sync sends the changes older than itself)
        context().reports.register("editor", "Editor")
        context().licenseStore.authToken = "test-token"
        // The sync sends changes older than itself, so the registration must come strictly before
        // it.
        Thread.sleep(5)
        assertNotNull(context().reports.syncWithServer("test-token"))
        // a console's session resyncs: once the server took the changes (PUT device/applications), none is left to send
        assertEquals(ReportCode.OK, console().session("dave"))
        // Opening a console's session starts the resync. Afterwards nothing is left to send.
        waitFor { context().reports.syncWithServer("test-token") == null }
    }

    @Test
    fun refusedStatusRefreshClearsTheStoredLicence() {
        val store = context().licenseStore
        store.authToken = "test-token"
        store.setLicense(License(LicenseStatus.PREMIUM, "parent@example.org", false, System.currentTimeMillis() + 86_400_000, false))
        // the refresh the service schedules: the licence server's stand-in answers that the device is not registered
        assertTrue(runBlocking { context().client.execute(store.buildStatusRequest(context().settings)) }.isFailure)
        // A refused refresh clears both the licence and the token.
        assertEquals(License.EMPTY to null, store.licenseState.value to store.authToken)
    }

    @Test
    fun updateNotSignedWithTheBuiltInCertificateIsRefused() {
        context().licenseStore.authToken = "test-token"
        val logged = LinkedBlockingQueue<String>()
        // Looked up by name, so the handler joins the service's logger.
        val log = Logger.getLogger(ServiceLogHolder.SERVICE_LOGGER.getLogger().name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        log.addHandler(handler)
        try {
            // the stand-in offers an update (see start): it is downloaded, and refused instead of installed
            UpdateChecker.checkForUpdates(UpdateChecker(context()))
            assertTrue(generateSequence { logged.poll(10, TimeUnit.SECONDS) }.any { it == "Update signature invalid !" })
        } finally {
            // Removed in finally so that later tests log as before.
            log.removeHandler(handler)
        }
    }

    @Test
    @Order(Int.MAX_VALUE)
    fun stopDropsTheAgentsProxyAndEndsTheServer() {
        // an agent gets its proxy configuration once connected, and is told to drop it at the stop
        val agent = agent("carol", connections)
        agent.next(NotificationType.PROXY_CONFIGURATION)
        Service.windowsService(arrayOf("stop"))
        // The stop sends a second PROXY_CONFIGURATION to drop the proxy.
        agent.next(NotificationType.PROXY_CONFIGURATION)
        server.join(15000)
        assertFalse(server.isAlive)
        // The port no longer accepts connections.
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
            // the remote web service's stand-in, on this machine, offering an update that the built-in certificate's key did not sign
            val installer = File("update.exe").apply { writeText("installer") }
            val signature = Signature.getInstance("SHA256withECDSA").run {
                // A fresh EC key signs the installer, so the signature matches its bytes but not
                // the built-in certificate.
                initSign(KeyPairGenerator.getInstance("EC").apply { initialize(521) }.genKeyPair().private)
                update(installer.readBytes())
                Base64.getEncoder().encodeToString(sign())
            }
            webService = WebService(0, File("xols"), listOf("0", installer.path, signature)).start()
            System.setProperty("garvivel.server.uri", webService.baseUri)
            server = startService()
        }
    }
}

/** The agent's side of the socket (role 1, length-prefixed bodies): the notifications it is pushed, with their values. */
internal class Agent : RequestDispatcher<RequestType, ReportCode>(RequestType::class.java, ReportCode::class.java, false) {
    /**
     * Each notification is kept with the values read for it.
     */
    val notifications = LinkedBlockingQueue<Pair<NotificationType, List<Any?>>>()
    override fun onMessage(type: RequestType, subtype: Int, reader: MessageReader?, responder: Responder<ReportCode>?) {
        val r = reader!!
        // The subtype is the ordinal of NotificationType. Values are read in the order each type
        // sends them. Other types keep no values.
        notifications.add(NotificationType.values()[subtype].let { it to when (it) {
            NotificationType.PROXY_CONFIGURATION -> listOf(r.readNullableString(), r.readInt(), r.readNullableString(), r.readInt())
            NotificationType.SERVICE_STATE -> listOf(r.readBoolean(), r.readLong())
            NotificationType.APPLICATION_KILLED -> listOf(r.readString(), r.readString(), r.readBoolean())
            else -> emptyList()
        } })
    }

    fun request(type: RequestType, subtype: Int, writer: (MessageWriter) -> Unit): ReportCode? {
        val reply = CompletableFuture<ReportCode?>()
        send(type, subtype, writer, { code, _ -> reply.complete(code) })
        return reply.get(10, TimeUnit.SECONDS)
    }

    fun next(type: NotificationType, match: (List<Any?>) -> Boolean = { true }) =
        generateSequence { notifications.poll(10, TimeUnit.SECONDS) }.first { it.first == type && match(it.second) }.second
}

/** Connects [handler] to the service's socket, its side served on a daemon thread. */
internal fun <T : RequestDispatcher<*, *>> connect(handler: T, connections: MutableList<MessageConnection>) = handler.also {
    // Added to the list so that the test's cleanup closes it.
    val connection = MessageConnection(SocketChannel.open(InetSocketAddress("127.0.0.1", 3800))).also { connections.add(it) }
    connection.handler = it
    // The runCatching keeps an error on this thread, such as a closed socket, from ending the run.
    thread(isDaemon = true) { runCatching { connection.serve(null) } }
}

/** An agent connected with the session of [user], once the service has dropped a closed one of that name (on reading its end). */
internal fun agent(user: String, connections: MutableList<MessageConnection>): Agent {
    lateinit var agent: Agent
    // Each try opens a new connection. The service refuses the name until it has dropped the
    // previous session of that user.
    waitFor { connect(Agent(), connections).also { agent = it }.request(RequestType.SESSION, 1) { w -> w.writeString(user) } == ReportCode.OK }
    return agent
}

/** Waits up to ten seconds for [done]. */
internal fun waitFor(seconds: Long = 10, done: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!done()) {
        // Fails the test once the deadline has passed.
        assertTrue(System.nanoTime() < deadline)
        Thread.sleep(200)
    }
}

/** Sets up the working directory as the README's start has it, with no data folder yet. */
internal fun prepareWorkingDirectory() {
    // basedir is set by the build and points at the project root.
    val root = Paths.get(System.getProperty("basedir"))
    Files.copy(root.resolve("manifest.properties"), Paths.get("manifest.properties"), StandardCopyOption.REPLACE_EXISTING)
    for (dir in listOf("dict", "xols")) {
        // dict and xols link to the project's own folders. A path that already exists is left as
        // it is.
        if (Files.notExists(Paths.get(dir))) Files.createSymbolicLink(Paths.get(dir), root.resolve(dir))
    }
    // The data folder is removed, so each class starts with a fresh service.
    File("service").deleteRecursively()
}

/** Starts the service as Service.main does; it is up once the port accepts and its context is the new one. */
internal fun startService(): Thread {
    // The previous context is kept so that it is not mistaken for the new one.
    val before = Service.getSyncService(Service.getInstance())
    val server = thread { Service.main(arrayOf()) }
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
    while (runCatching { SocketChannel.open(InetSocketAddress("127.0.0.1", 3800)).close() }.isFailure
        || Service.getSyncService(Service.getInstance()).let { it == null || it === before }) {
        // Fails if thirty seconds pass or the service thread has ended.
        check(System.nanoTime() < deadline && server.isAlive) { "service did not start" }
        Thread.sleep(200)
    }
    return server
}
