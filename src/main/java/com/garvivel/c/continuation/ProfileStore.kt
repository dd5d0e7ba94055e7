/*
 * Holds one profile manager per name, seeded from the data source's table names, and publishes a
 * copy of that map through a state flow when a profile is added by import. observe returns
 * per-name flows whose collectors load profiles lazily. Imports from sessions or JSON text fill a
 * new manager under the shared import mutex before registering it.
 */
package com.garvivel.c.continuation

import com.garvivel.json.Bundle
import com.garvivel.json.BundleArray
import com.garvivel.json.JsonException
import com.garvivel.model2.AppLog
import com.garvivel.model.ProfileParser
import com.garvivel.model.SyncSession
import com.garvivel.net.http.WebUtils
import com.garvivel.timing.Clock
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ProfileStore(
    internal val source: ProfileDataSource,
    private val profileClock: Clock,
){
    private val profiles = ConcurrentHashMap<String, ProfileManager>()

    private val profilesFlow = MutableStateFlow(HashMap<String, ProfileManager>())

    init {
        source.getTableNames().map { name -> ProfileManager(name, profileClock) }
            .forEach { profile -> profiles[profile.profileName] = profile }

        // Publishing a copy keeps later changes to the registry out of maps that collectors
        // already hold.
        profilesFlow.value = HashMap(profiles)
    }

    internal val importLock = Mutex()

    @get:JvmName("isEmpty")
    val isEmpty: Boolean
        get() = profiles.isEmpty()

    fun observe(name: String): Flow<ProfileManager?> {
        return ProfileFlow(profilesFlow, name, this)
    }

    val activeProfiles: List<ProfileManager>
        get() = profiles.values.filter { p -> p.isLoaded }
    
    fun resetAll() {
        profiles.values.forEach { it.unload() }
    }

    @JvmOverloads
    suspend fun importProfile(profile: SyncSession, force: Boolean = false): ProfileManager {
        val name = profile.profileName

        if (profiles.containsKey(name)) {
            throw IOException("try to import duplicate profile")
        }

        val ret = ProfileManager(name, profileClock)

        // This is the same mutex ProfileFilterCollector takes, so at most one import or lazy load
        // runs at a time.
        importLock.withLock {
            withContext(Dispatchers.IO) {
                ret.importProfile(profile, source, force)
            }
        }

        // The manager is registered and published only after its import returns, so a failed
        // import leaves no entry and emits nothing.
        profiles[name] = ret
        profilesFlow.value = HashMap(profiles)
        return ret
    }

    suspend fun importProfileFromString(s: String): ProfileManager {
        try {
            return importProfileData(Bundle(s))
        } catch (e: JsonException) {
            throw IOException(e)
        }
    }

    suspend fun importProfilesFromString(s: String): List<ProfileManager> {
        try {
            val data = BundleArray(s)

            val ret = ArrayList<ProfileManager>()
            // Profiles are imported one by one, so a failure partway through throws while earlier
            // ones stay registered.
            for (i in 0..<data.size()) {
                ret.add(importProfileData(data.getBundle(i)))
            }
            return ret
        } catch (e: JsonException) {
            throw IOException(e)
        }
    }

    private suspend fun importProfileData(data: Bundle): ProfileManager {
        try {
            val date = WebUtils.parseDateMillis(data.getString("date"))
            val profileData = data.getBundle("profile")
            val profile = ProfileParser.parseAccount(profileData)

            // An already known name returns the existing manager with a warning instead of the
            // duplicate IOException, and its sync dates are left unchanged.
            if (profiles.containsKey(profile.profileName)) {
                AppLog.logger.warn("trying to import existing profile")
                return profiles[profile.profileName]!!
            } else {
                val ret = importProfile(profile, true)
                // The import is forced, and the parsed date in milliseconds then becomes the sync
                // date; the !! throws if the import left settings null.
                ret.settings!!.updateSyncDates(date)
                return ret
            }
        } catch (e: JsonException) {
            throw IOException(e)
        }
    }
}
