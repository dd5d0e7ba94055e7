package com.garvivel.profile

import com.garvivel.c.continuation.ProfileStore
import com.garvivel.expiry.FileProfileStore
import com.garvivel.expiry.ProfileMigration
import com.garvivel.model.AgeGroup
import com.garvivel.model.Gender
import com.garvivel.model.SyncSession
import com.garvivel.model.WebFilterSettings
import com.garvivel.model.WebFilterSettingsChange
import com.garvivel.net.error.ResponseHandler
import com.garvivel.net.http.RestResponse
import com.garvivel.profile.sync.ChangeApplier
import com.garvivel.profile.sync.ChangeParser
import com.garvivel.timing.Clock
import com.garvivel.timing.Weekday
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class ProfileDataTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A fixed time makes report ages and trimming independent of when the test runs.
     */
    private val clock = object : Clock {
        override fun now() = 1_700_000_000_000L
    }

    /**
     * The data has two apps and two numbers, one of each with and without settings or a block, to
     * check what the import keeps.
     */
    private val profileJson = """{"date": "2024-05-01T10:00:00+00:00", "profile": {"id": "p1", "name": "Alice",
        "gender": "female", "birth_date": "2012-03-04", "webfilter_mode": "teen", "download_filter_enabled": true,
        "applications": [
          {"id": "win32:game.exe", "name": "Game", "quotas": [0, 60, 60, 60, 60, 60, 120],
           "time_ranges": [8, 4, 2], "quotas_enabled": true, "time_ranges_enabled": false},
          {"id": "win32:free.exe", "name": "Free"}],
        "phone-numbers": [{"id": "+33 6 12 34 56 78", "blocked": true}, {"id": "+33 6 00 00 00 00"}]}}"""

    /** Reads the profile back from its databases, through a fresh store as a restarted service does. */
    private fun reload(): SyncSession = runBlocking {
        // A fresh store each time means the values come from the files under dir, not from memory.
        ProfileStore(FileProfileStore(dir), clock).observe("p1").first()!!.profile!!
    }

    @Test
    fun importedProfileIsReadBackFromTheStore() {
        runBlocking { ProfileStore(FileProfileStore(dir), clock).importProfileFromString(profileJson) }

        val session = reload()
        assertEquals("Alice", session.profile.displayName)
        assertEquals(Gender.GIRL, session.profile.gender)
        assertEquals("2012-03-04", session.profile.birthDate.toString())
        assertEquals(AgeGroup.Teenager, session.webSettings.filterMode)
        assertTrue(session.webSettings.downloadBlocked)

        val game = session.getApplication("win32:game.exe")!!
        assertEquals("Game", game.displayName)
        assertTrue(game.timeSettings.isQuotasEnabled)
        assertFalse(game.timeSettings.isRangesEnabled)
        // Index 6 is the last of the seven quota values.
        assertEquals(120, game.timeSettings.getQuota(Weekday.values()[6]))
        val slots = game.timeSettings.getRanges().slots
        assertEquals(listOf(true, false, true), listOf(slots[7], slots[8], slots[12]))
        // an app with neither a block nor time settings, and an unblocked number, are not kept
        assertNull(session.getApplication("win32:free.exe"))
        assertEquals(1, session.getPhoneNumbers().size)
        // The number is stored without its spaces, so the lookup uses the compact form.
        assertTrue(session.getPhoneNumber("+33612345678")!!.blocked)
    }

    @Test
    fun oldProfileFileIsDeletedOnlyOnceImported() {
        val old = dir.resolve("profiles.json")
        val migrate = { text: String ->
            old.toFile().writeText(text)
            runBlocking { ProfileMigration.migrate(ProfileStore(FileProfileStore(dir), clock), old) }
        }
        // one that fails to import is kept for the next start
        migrate("{\"date\": ")
        assertTrue(old.toFile().exists())
        // The same path is rewritten with valid data, and only a successful import deletes it.
        migrate(profileJson)
        assertFalse(old.toFile().exists())
        assertEquals("Alice", reload().profile.displayName)
    }

    @Test
    fun syncChangesAreAppliedToTheStoredProfile() {
        // These are five changes with distinct times: a new app, a renamed app that gets blocked,
        // a number that gets unblocked, and two profile updates.
        val changes = """[
          {"type": "application", "uid": "win32:chat.exe", "date": "2024-05-02T10:00:00+00:00", "properties": {"blocked": true, "name": "Chat"}},
          {"type": "application", "uid": "win32:game.exe", "date": "2024-05-02T10:00:01+00:00", "properties": {"blocked": true, "name": "Games"}},
          {"type": "phone_number", "uid": "+33612345678", "date": "2024-05-02T10:00:02+00:00", "properties": {"blocked": false}},
          {"type": "profile", "date": "2024-05-02T10:00:03+00:00", "properties": {"name": "Alicia", "locale": "fr_FR", "timezone": "Europe/Paris", "birth_date": "2012-03-05"}},
          {"type": "profile", "date": "2024-05-02T10:00:04+00:00", "properties": {"webfilter_mode": "child", "download_filter": false}}]"""
        val manager = runBlocking { ProfileStore(FileProfileStore(dir), clock).importProfileFromString(profileJson) }
        val session = manager.profile!!
        val entries = ChangeParser.parse(changes, session)
        // The result is the newest time among the applied entries.
        val max = ChangeApplier.applyChanges(session, entries) {}
        assertEquals(entries.maxOf { it.time }, max)

        // The profile is read back through a fresh store, so the changes must have been written to
        // disk.
        val stored = reload()
        assertEquals("Chat", stored.getApplication("win32:chat.exe")!!.displayName)
        val game = stored.getApplication("win32:game.exe")!!
        assertEquals("Games", game.displayName)
        assertTrue(game.blocked)
        // Unblocking the number drops it, just as an unblocked number is dropped at import.
        assertNull(stored.getPhoneNumber("+33612345678"))
        assertEquals("Alicia", stored.profile.displayName)
        assertEquals("2012-03-05", stored.profile.birthDate.toString())
        assertEquals(Locale.FRANCE, stored.profile.locale)
        assertEquals(TimeZone.getTimeZone("Europe/Paris"), stored.profile.timeZone)
        assertEquals(AgeGroup.Child, stored.webSettings.filterMode)
        assertFalse(stored.webSettings.downloadBlocked)

        // a local change reaches the manager's flow, then the profile unloads
        val emitted = runBlocking {
            // UNDISPATCHED starts collecting before the change below is made, so the emission
            // cannot be missed.
            val first = async(start = CoroutineStart.UNDISPATCHED) { manager.profileFlow.first() }
            session.webSettings.toBuilder().withDownloadBlocked(true).sync(true)
            withTimeout(5_000) { first.await() }
        }
        // Exactly one change is emitted, and it names downloadBlocked.
        assertTrue((emitted.single() as WebFilterSettingsChange).isChanged(WebFilterSettings::downloadBlocked))
        manager.unload()
        assertFalse(manager.isLoaded)
    }

    @Test
    fun changesWithAnOtherFieldOrANullDownloadFilterAreParsed() {
        val session = runBlocking { ProfileStore(FileProfileStore(dir), clock).importProfileFromString(profileJson) }.profile!!
        // Neither an extra id field nor a null download_filter may drop an entry.
        val entries = ChangeParser.parse("""[
          {"type": "application", "uid": "win32:chat.exe", "id": 7, "date": "2024-05-02T10:00:00+00:00", "properties": {"blocked": true}},
          {"type": "profile", "date": "2024-05-02T10:00:01+00:00", "properties": {"download_filter": null}}]""", session)
        assertEquals(2, entries.size)
    }

    @Test
    fun usageReportsAreUploadedOnceAndOldOnesTrimmed() {
        val reporter = runBlocking { ProfileStore(FileProfileStore(dir), clock).importProfileFromString(profileJson) }.reporter!!
        runBlocking {
            // 60,000 ms of use is reported as "duration":60, in seconds.
            reporter.pushReport("win32:game.exe", clock.now() - 60_000, 60_000)
            // This report is 40 days before the fixed time, so trimOld removes it before any
            // upload.
            reporter.pushReport("win32:old.exe", clock.now() - TimeUnit.DAYS.toMillis(40), 1_000)
            reporter.trimOld()
        }
        val upload = reporter.checkPushWindow("token")!!
        assertEquals("profiles/p1/reports", upload.request.getUrl())
        val body = String(upload.request.getBody()!!.getBytes())
        assertEquals(listOf(true, false, true), listOf("game.exe" in body, "old.exe" in body, "\"duration\":60" in body))
        // A 200 answer marks the rows as sent, so nothing is left to upload.
        runBlocking { upload.block(RestResponse.parse(200, null)) }
        assertNull(reporter.checkPushWindow("token"))
    }

    @Test
    fun aReportGoesInOneUploadAtATimeAndAFailedUploadsInTheNext() {
        val reporter = runBlocking { ProfileStore(FileProfileStore(dir), clock).importProfileFromString(profileJson) }.reporter!!
        val body = { upload: ResponseHandler<Unit> -> String(upload.request.getBody()!!.getBytes()) }
        runBlocking { reporter.pushReport("win32:game.exe", clock.now(), 60_000) }
        // The first upload is built and left unanswered.
        val first = reporter.checkPushWindow("token")!!
        runBlocking { reporter.pushReport("win32:chat.exe", clock.now(), 60_000) }
        // built before the first is answered, the second upload carries only the newer row
        val second = reporter.checkPushWindow("token")!!
        assertEquals(listOf(false, true), listOf("game.exe" in body(second), "chat.exe" in body(second)))
        // With both rows in flight, there is nothing new to send.
        assertNull(reporter.checkPushWindow("token"))
        // the first fails: its row goes with the next upload, the second's row stays with it
        reporter.uploadEnded(first.request)
        // Only the failed upload's row comes back; chat.exe stays with the second upload, which is
        // still unanswered.
        assertEquals(listOf(true, false), body(reporter.checkPushWindow("token")!!).let { listOf("game.exe" in it, "chat.exe" in it) })
    }
}
