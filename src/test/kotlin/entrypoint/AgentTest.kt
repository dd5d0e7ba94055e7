package entrypoint

import com.garvivel.cache.Algorithm
import com.garvivel.cache.PasswordHasher
import com.garvivel.messaging.MessageConnection
import com.garvivel.messaging.NotificationType.APPLICATION_KILLED
import com.garvivel.messaging.NotificationType.PROXY_CONFIGURATION
import com.garvivel.messaging.NotificationType.SERVICE_STATE
import com.garvivel.messaging.ReportCode
import com.garvivel.messaging.RequestType
import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.LicenseStatus
import jni.com.xooloo.desktop.windows.SystemEventThread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.io.File

/** The agent's side of the socket (role 1), with a profile imported at start and a stored licence. */
@Timeout(40)
class AgentTest {

    private val connections = ArrayList<MessageConnection>()

    /**
     * Every new agent is first told the limits are active with no pause, as (true, 0).
     */
    private fun agent() = agent(user, connections).also { assertEquals(listOf(true, 0L), it.next(SERVICE_STATE)) }

    private fun context() = Service.getSyncService(Service.getInstance())!!

    /**
     * The result says whether the launch was allowed. The display name is the id with its first
     * letter capitalised.
     */
    private fun launch(application: String) = SystemEventThread.current!!.launchApplication(application, application.replaceFirstChar { it.uppercase() }, user)

    @AfterEach
    fun close() = connections.forEach { it.close() }

    @Test
    fun legacyProfilesAreImportedAtStart() {
        // The legacy file is gone once its profile has been imported.
        assertFalse(File("service/profiles.json").exists())
        val kid = runBlocking { context().observeProfile("kid").first() }
        assertTrue(kid!!.profile!!.getApplication("game")!!.blocked)
    }

    @Test
    fun agentIsToldItsProxyAndTheServiceState() {
        val agent = agent()
        // the profile filters (child mode): once it is loaded, the agent sets the filtering proxy
        assertEquals(listOf("127.0.0.1", 4040, "127.0.0.1", 4040), agent.next(PROXY_CONFIGURATION) { it[0] != null })
    }

    @Test
    fun blockedApplicationIsRefusedAndTheAgentTold() {
        val agent = agent()
        assertTrue(launch("editor"))
        assertFalse(launch("game"))
        assertEquals(listOf("game", "Game", true), agent.next(APPLICATION_KILLED))
        // a daily quota counts the usage recorded today: one minute used of one
        runBlocking { context().findCurrentApp()!!.reporter!!.pushReport("video", System.currentTimeMillis(), 60_000) }
        assertFalse(launch("video"))
        // The flag is false for a quota, where a blocked application gives true.
        assertEquals(listOf("video", "Video", false), agent.next(APPLICATION_KILLED))
    }

    @Test
    fun parentPasswordPausesTimeLimitsForTheDuration() {
        val agent = agent()
        val manage = { password: String -> agent.request(RequestType.MANAGEMENT, 0) { it.writeString(password).writeBoolean(false).writeLong(4000) } }
        assertEquals(ReportCode.INVALID_PARAMETER, manage("wrong"))
        assertEquals(ReportCode.OK, manage("secret"))
        val paused = agent.next(SERVICE_STATE)
        assertEquals(false, paused[0])
        // The reported pause is the time left of the 4000 ms asked for.
        assertTrue(paused[1] as Long in 1..4000)
        // once the pause reaches the time limits, the blocked application starts
        while (!launch("game")) Thread.sleep(50)
        // after the duration the limits are back: the running blocked application is stopped
        assertEquals(listOf(true, 0L), agent.next(SERVICE_STATE))
        // The blocked game is launched again only once it is no longer running.
        while (SystemEventThread.current!!.runningApplications.any { it.application == "game" }) Thread.sleep(50)
        assertFalse(launch("game"))
        // the limits count usage again: a stretch of an application is reported once it stops
        assertTrue(launch("notes"))
        // A short run, so the reported stretch is above zero.
        Thread.sleep(100)
        SystemEventThread.current!!.stopApplication("notes", user)
        // Usage appears only after the stop has been reported.
        waitFor { context().findCurrentApp()!!.reporter!!.usedMillis("notes", 0) > 0 }
    }

    companion object {
        private val user = System.getProperty("user.name")
        private lateinit var server: Thread

        @BeforeAll
        @JvmStatic
        fun start() {
            prepareWorkingDirectory()
            // prepareWorkingDirectory deletes the data folder, so it is made again before the
            // legacy file is written.
            File("service").mkdirs()
            // the legacy profile file, as an older version left it
            File("service/profiles.json").writeText("""{"date": "2026-01-01T00:00:00Z", "profile": {"id": "kid", "name": "Kid",
                "webfilter_mode": "child", "download_filter_enabled": false, "applications": [{"id": "game", "name": "Game", "blocked": true}, {"id": "video", "name": "Video", "quotas": [1, 1, 1, 1, 1, 1, 1]}]}}""")
            server = startService()
            // the time limits are behind the licence: a stored licence, the parent's password, and this user's profile
            val context = Service.getSyncService(Service.getInstance())!!
            // An expiry of Long.MAX_VALUE keeps the licence valid for the whole run.
            context.licenseStore.setLicense(License(LicenseStatus.PREMIUM, "parent@example.org", false, Long.MAX_VALUE, false))
            context.licenseStore.password = PasswordHasher.hash(Algorithm.BCRYPT, "secret")
            context.storeSettings(listOf(user to "kid"))
            // The tests assume a current profile, so start waits for one.
            while (context.findCurrentApp() == null) Thread.sleep(100)
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            Service.windowsService(arrayOf("stop"))
            server.join(15000)
        }
    }
}
