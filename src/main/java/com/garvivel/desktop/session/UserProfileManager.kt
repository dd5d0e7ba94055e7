package com.garvivel.desktop.session

import com.garvivel.database.DatabaseSettings
import com.garvivel.jdbc.DerbyDatabase
import com.garvivel.net.report.model.SystemUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import java.nio.file.Path
import java.util.UUID

class UserProfileManager(filePath: Path?) : AutoCloseable {
    
    private val profileStore = DatabaseSettings(DerbyDatabase(filePath?.toFile(), SRV_SYSTEM_USERS), SRV_SYSTEM_USERS)

    private val changeToken = MutableStateFlow<String>("")

    private val userSource = PlatformHost.instance.userSource

    fun getUserProfiles(): List<SystemUser> {
        val users = userSource.listUsers()
        // Guest is added only when there are at least two real users. A single user gets saved as
        // guest instead, in saveProfiles.
        return if (users.size > 1) {
            val withGuest = users.toMutableList()
            withGuest.add(SystemUser.GUEST)
            return withGuest
        } else {
            users
        }
    }

    fun observeProfile(userName: String): Flow<String?> =
            ProfileFlow(changeToken, this, userName)

    /**
     * A stored NO_PROFILE means "explicitly none" and gives null. A missing key falls back to the
     * guest's profile.
     */
    fun getProfile(userName: String): String? {
        val value = profileStore.getStringOrNull(userName)
        if (value == NO_PROFILE) {
            return null
        } else if (value == null) {
            return profileStore.getStringOrNull(SystemUser.GUEST.name)?.takeIf { it != NO_PROFILE }
        } else {
            return value
        }
    }

    fun saveProfiles(profiles: List<Pair<String, String?>>) {
        // When there is exactly one user, their profile is also stored under the guest name, so
        // lookups for unknown users resolve to it.
        if (profiles.size == 1) {
            val onlyUserProfile = profiles[0].second
            saveProfile(onlyUserProfile, SystemUser.GUEST.name)
        }

        profiles.forEach { value ->
            saveProfile(value.second, value.first)
        }

        // A new random token makes the StateFlow emit, even when the saved values are the same;
        // observers then read the store again.
        val token = UUID.randomUUID().toString()
        changeToken.value = token
    }

    private fun saveProfile(profile: String?, userName: String) {
        // A null profile is stored as a sentinel, so it can be told apart from a key that was
        // never saved.
        val profileValue = profile?:NO_PROFILE
        profileStore.putString(userName, profileValue)
    }

    override fun close() {
        profileStore.close()
    }

    companion object {
        private const val SRV_SYSTEM_USERS = "srv_SystemUsers"
        private const val NO_PROFILE = "no-profile"
    }

}
