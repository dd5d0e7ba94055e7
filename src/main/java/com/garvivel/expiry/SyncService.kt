package com.garvivel.expiry

import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvivel.cache.TextChecks.isNotEmpty
import com.garvivel.cache.launchDelayed
import com.garvivel.cache.launchRepeating
import com.garvivel.c.continuation.ProfileManager
import com.garvivel.c.continuation.ProfileStore
import com.garvivel.model.SyncSession
import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.LicenseCategory
import com.garvivel.net.error.ResponseHandler
import com.garvivel.net.report.model.SystemUser
import com.garvivel.service.control.app.AppSession
import com.garvivel.appcache.InstalledAppsCache
import com.garvivel.b.c.clock.ClockSync
import com.garvivel.b.c.http.HttpRequester
import com.garvivel.auth.login.buildStatusRequest
import com.garvivel.desktop.session.PlatformHost
import com.garvivel.desktop.session.UserProfileManager
import java.io.IOException
import java.net.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * All coroutines run on one daemon thread, so state changes in updateState, expiryJob and
 * lastSyncTime are touched by only one thread at a time. SupervisorJob keeps one failed child from
 * cancelling the others.
 */
class SyncService(val settings: EditionInfo) : CoroutineScope {
    val dispatcher: ExecutorCoroutineDispatcher
    private val supervisorJob = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = supervisorJob + dispatcher

    val client: HttpRequester
    val reports: InstalledAppsCache
    val stateHolder: ClockSync
    val licenseStore: LicenseManager

    val cache = ConcurrentHashMap<String, AppSession>()

    private val profiles: ProfileStore
    private val store: UserProfileManager
    private val shutdownHook: Thread

    private var lastSyncTime: Long = 0

    /**
     * The service starts in the permanent state, which is also what a temporary state reverts to.
     */
    private val state = MutableStateFlow(ExpiringValue(true, 0.seconds))
    val stateFlow: StateFlow<ExpiringValue> get() = state.asStateFlow()

    private var expiryJob: Job? = null

    val installedApps: List<SystemUser> get() = store.getUserProfiles()

    private fun onShutdownHook() {
        shutdown(false)
    }

    init {
        // The thread is a daemon, so it does not keep the JVM alive when shutdown is never called.
        val executor = Executors.newSingleThreadExecutor(
            ThreadFactoryBuilder().setDaemon(true).setNameFormat("com.example.server.(%d)").build()
        )
        dispatcher = executor.asCoroutineDispatcher()

        val dataDir: Path = Files.createDirectories(settings.dataDirectory)
        stateHolder = ClockSync()
        val mainDatabasePath = dataDir.resolve("data.db")
        val profileDirectory = dataDir.resolve("profiles")
        profiles = ProfileStore(FileProfileStore(profileDirectory), stateHolder)
        // The migration runs on the service thread, in parallel with the rest of the constructor.
        launch { ProfileMigration.migrate(profiles, dataDir.resolve("profiles.json")) }
        licenseStore = LicenseManager(mainDatabasePath, stateHolder)
        val currentBuild = licenseStore.build
        // A build value of 0 or less means the installer was never registered. Setting it to 1
        // afterwards makes this branch run once.
        if (currentBuild <= 0) {
            licenseStore.ensureInstallerRegistered(currentBuild)
            licenseStore.build = 1
        }
        store = UserProfileManager(mainDatabasePath)
        reports = InstalledAppsCache(mainDatabasePath, stateHolder, settings)
        client = HttpRequester(licenseStore, settings.serverUri, Proxy.NO_PROXY)
        shutdownHook = Thread(this::onShutdownHook)
    }
    fun start() {
        // Watch license changes
        launch { licenseStore.licenseState.collect { onLicenseChange(it) } }
        reports.load()
        // Register shutdown hook
        Runtime.getRuntime().addShutdownHook(shutdownHook)
        // Enqueue background tasks
        launchRepeating(this, 0.seconds, 1.hours) { stateHolder.startSync() }
        launchRepeating(this, 10.minutes, 20.minutes) { sendReports() }
        launchRepeating(this, 1.minutes, 5.minutes) { sendAllReports() }
        launchRepeating(this, 1.minutes, 12.hours) { licenseStore.syncInstallerData() }
        // Licence status refresh
        launchRepeating(this, 1.minutes, 12.hours) { client.execute(licenseStore.buildStatusRequest(settings)) }
    }

    /**
     * removeShutdownHook throws IllegalStateException once the JVM is shutting down, so the hook
     * itself passes false. The stores are closed even when the scope was already cancelled.
     */
    fun shutdown(removeHook: Boolean) {
        if (isActive) {
            cancel()
            if (removeHook) { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
        }
        dispatcher.close()
        reports.close()
        licenseStore.close()
        profiles.resetAll()
        store.close()
    }

    fun refresh() {
        launchDelayed(this, 0.seconds) { sendReports() }
    }
    fun isIdle(): Boolean = !profiles.isEmpty

    fun observeChanges(): Flow<ProfileManager?> {
        return combine(
            licenseStore.licenseState,
            state,
            PlatformHost.instance.sessionName.transformLatest<String?, ProfileManager?> { sessionName ->
                if (sessionName == null) emit(null) else emitAll(observeChangesFor(sessionName))
            }
        ) { license, value, profile ->
            if (license.kind == LicenseCategory.INVALID || !value.isPermanent) null else profile
        }
    }

    fun findCurrentApp(): ProfileManager? {
        if (licenseStore.licenseState.value.kind == LicenseCategory.INVALID) return null
        if (!state.value.isPermanent) return null
        val username = PlatformHost.instance.sessionName.value ?: return null
        val profileId = store.getProfile(username) ?: return null
        // This blocks the calling thread until the profile emits once. Calling it from the service
        // thread would stall every coroutine of this service.
        return runBlocking { profiles.observe(profileId).first() }
    }

    /**
     * The cancel and the write run on the service thread, so a newer value always cancels the
     * timer of an older one. A value that is not permanent reverts to a permanent one after its
     * duration.
     */
    fun updateState(value: ExpiringValue) {
        launch {
            expiryJob?.cancel()
            state.value = value
            if (!value.isPermanent) {
                expiryJob = launch {
                    delay(value.remaining)
                    state.value = ExpiringValue(true, 0.seconds)
                }
            }
        }
    }

    fun observeProfile(profileId: String): Flow<ProfileManager?> {
        return profiles.observe(profileId)
    }

    fun observeChangesFor(username: String): Flow<ProfileManager?> {
        return store.observeProfile(username).transformLatest { profileId ->
            if (profileId == null) emit(null) else emitAll(profiles.observe(profileId))
        }
    }

    suspend fun submitReport(session: SyncSession): ProfileManager {
        return profiles.importProfile(session, true)
    }
    suspend fun loadProfile(source: String): List<ProfileManager> {
        return profiles.importProfilesFromString(source)
    }
    fun publish(request: ResponseHandler<Unit>) {
        launch { client.execute(request) }
    }
    // Set by the SETUP/5 upload once every profile was created; nothing reads it yet.
    private var profilesUpdated = false
    fun setProfilesUpdated(updated: Boolean) {
        profilesUpdated = updated
    }
    fun storeSettings(list: List<Pair<String, String?>>) {
        store.saveProfiles(list)
    }
    fun resync(forced: Boolean) {
        ServiceLogHolder.SERVICE_LOGGER.debug("resync")
        launch { if (forced) sendReports() else sendAllReports() }
    }
    private fun onLicenseChange(license: License) {
        ServiceLogHolder.SERVICE_LOGGER.debugWithArgs("onLicenseChange: {}", license)
        if (license.kind == LicenseCategory.INVALID) {
            licenseStore.syncInstallerData()
        }
    }

    private suspend fun sendInstalledAppChanges(token: String) {
        try {
            val request = reports.syncWithServer(token)
            // A null request means no changes since the last sync.
            if (request == null) {
                ServiceLogHolder.SERVICE_LOGGER.trace("no installed app changes. Skip sync")
                return
            }
            client.execute(request)
        } catch (e: IOException) {
            ServiceLogHolder.SERVICE_LOGGER.warnWithCause(e, "Data sending error")
        }
    }

    internal suspend fun sendReports() {
        val token = licenseStore.authToken
        // A missing or empty token skips all uploads until a token is stored.
        if (token != null && isNotEmpty(token)) {
            sendInstalledAppChanges(token)

            // Each profile's IOException is caught on its own, so one failing upload does not stop
            // the later profiles.
            for (profile in profiles.activeProfiles) {
                try {
                    val reporter = profile.reporter
                    val request = reporter?.checkPushWindow(token)
                    if (request == null) {
                        ServiceLogHolder.SERVICE_LOGGER.trace("No new report. Skip Sync")
                        continue
                    }
                    client.execute(request).onFailure { reporter?.uploadEnded(request.request) }
                } catch (e: IOException) {
                    ServiceLogHolder.SERVICE_LOGGER.warnWithCause(e, "Data reporting error")
                }
            }
        }
    }

    private suspend fun sendReportsFrom(token: String, iterator: Iterator<ProfileManager>) {
        val element = iterator.next()
        val report = element.settings?.requestSync(token)
        // Stops at the first profile without a report, or within 30 seconds of the last completed pass
        if (report == null || System.nanoTime() - lastSyncTime < TimeUnit.SECONDS.toNanos(30L)) return
        client.execute(report)
        // lastSyncTime is set only after the last profile is sent, so a pass that stops early
        // leaves the throttle as it was.
        if (!iterator.hasNext()) {
            lastSyncTime = System.nanoTime()
        } else {
            // Each call handles one profile and recurses for the next, so the recursion depth
            // grows with the number of active profiles.
            sendReportsFrom(token, iterator)
        }
    }

    internal suspend fun sendAllReports() {
        val token = licenseStore.authToken
        if (token != null && isNotEmpty(token)) {
            val activeProfiles = profiles.activeProfiles
            // With no active profiles, the installed app changes are not sent either.
            if (activeProfiles.isEmpty()) return
            sendInstalledAppChanges(token)
            sendReportsFrom(token, activeProfiles.iterator())
        }
    }
    internal fun sendOnProfileChange() {
        val token = licenseStore.authToken
        if (token != null && isNotEmpty(token)) {
            launch { sendReports() }
        }
    }
}
