/*
 * Keeps one named profile's stores open together and tears them down again. openProfile opens the
 * metadata and settings databases, loads or saves the session and checks its name. It then builds
 * the syncer, report storage and extra-time store, each on its own database, and unload closes
 * them in roughly reverse order. Stamped lists reported by the session and the syncer are pushed
 * into profileFlow.
 */
package com.garvivel.c.continuation

import com.garvivel.database.DatabaseSettings
import com.garvivel.timing.Clock
import com.garvivel.model.ProfileStore
import com.garvivel.model.Stamped
import com.garvivel.model.SyncSession
import com.garvivel.c.report.ReportStorage
import com.garvivel.model.request.ExtraTimeStore
import com.garvivel.profile.sync.ProfileSyncer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import java.io.IOException

class ProfileManager(val profileName : String, private val clock: Clock) {

    /**
     * tryEmit never suspends: up to 16 lists wait for slow collectors, after which tryEmit returns
     * false and the list is dropped; with no replay, a collector that subscribes late misses
     * earlier lists.
     */
    private val mProfileFlow = MutableSharedFlow<List<Stamped>>(extraBufferCapacity = 16)
    val profileFlow: SharedFlow<List<Stamped>>
        get() = mProfileFlow.asSharedFlow()

    var profile: SyncSession? = null
        private set

    var settings: ProfileSyncer? = null
        private set

    var reporter: ReportStorage? = null
        private set

    var requestStore: ExtraTimeStore? = null
        private set

    private var metadata: DatabaseSettings? = null

    val isLoaded
        get() = profile != null

    /**
     * Load the profile with the selected name.
     */
    fun loadProfile(data: ProfileDataSource) {
        return openProfile(data, null, true)
    }

    /**
     * Import a retrieved profile into the manager and load it.
     */
    fun importProfile(newProfile: SyncSession, data: ProfileDataSource, sync: Boolean = true) {
        if (isLoaded) throw IllegalStateException("Cannot import profile while already loaded")
        return openProfile(data, newProfile, sync)
    }

    private fun openProfile(data: ProfileDataSource,
                            newProfile: SyncSession?,
                            sync: Boolean) {
        // A repeat load is a silent no-op; importProfile checks this itself first, so an import
        // while loaded throws instead.
        if (isLoaded) return
        this.metadata = DatabaseSettings(data.openDatabase(profileName, StoreKind.METADATA),
                "profile_metadata")
        val store = ProfileStore(data.openDatabase(profileName, StoreKind.SETTINGS), metadata!!)
        // With no session given, the stored one for profileName is opened; otherwise the given
        // session is written to the store and used.
        this.profile = when (newProfile) {
            null -> store.openProfile(profileName, clock) { mProfileFlow.tryEmit(it) }
            else -> store.saveSession(newProfile, clock) { mProfileFlow.tryEmit(it) }
        }
        // A session whose name differs from profileName is closed and rejected, and profile is set
        // back to null.
        if (profile!!.profileName != profileName) {
            store.close()
            this.profile = null
            throw IOException("saved profile does not match expected profile.")
        }
        // Without sync the session is only opened or saved, then unload closes it again, so the
        // manager ends unloaded.
        if (!sync) {
            unload()
            return // Leave all other fields null
        }
        this.settings = ProfileSyncer(profile!!) { mProfileFlow.tryEmit(it) }
        this.reporter = ReportStorage(profile!!,
                data.openDatabase(profileName, StoreKind.REPORT))
        this.requestStore = ExtraTimeStore(profile!!,
                data.openDatabase(profileName, StoreKind.REQUEST))
    }

    /**
     * Safe to call when nothing is loaded; every field ends up null. Old reports are trimmed in
     * the background after the reporter is dropped here, then its database is closed.
     */
    fun unload() {
        settings = null
        requestStore?.close()
        requestStore = null
        // The reporter is captured before its field is cleared, and the trimming and closing run
        // on an IO thread after unload returns.
        reporter?.let {
            // Trim old reports asynchronously
            CoroutineScope(Dispatchers.IO).launch {
                it.trimOld()
                it.close()
            }
        }
        reporter = null
        this.profile?.listener?.close()
        this.profile = null
        metadata?.close()
        metadata = null
    }
}
