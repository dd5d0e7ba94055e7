package com.garvivel.desktop.dashboard.setup

import com.garvivel.cache.CalendarDate
import com.garvivel.model.Gender
import com.garvivel.profiles.ReferenceProfile
import com.garvivel.profiles.Profile
import com.garvivel.profiles.ProfileListItem
import com.garvivel.net.report.model.UserGroup
import com.garvivel.net.report.model.SystemUser
import com.garvivel.desktop.c.OSBridge

import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import javafx.scene.image.Image

class SetupState(list: List<ProfileListItem>, userGroup: UserGroup) {

    val sharedSession = UUID.randomUUID().toString()

    /**
     * Contains the association between a session owner and the profile that
     * it (she) will be using.
     */
    val sessionMap : MutableMap<SystemUser,SessionProfile> = LinkedHashMap()

    /**
     * Contains all the profile specs, keyed by their id.
     */
    val profileSpecs : MutableMap<String,Profile> = LinkedHashMap()

    /** The current 'real' list of profiles */
    private val _profiles  = list.toMutableList()

    /** The list of profiles, including the ones added during setup */
    val profiles : List<ProfileListItem> get() = _profiles

    /** True if there is at least one profile */
    val hasProfiles : Boolean get() = profiles.isNotEmpty()

    /** List of all users on the current system */
    val systemUsers : List<SystemUser>

    /** Maps a system user to its icon */
    val userIcons = mutableMapOf<SystemUser,Image>()

    /** True when the system has more than one user */
    val isMultiUserDevice : Boolean get() = systemUsers.size > 1

    var currentProfile = ProfileState()
        private set

    var currentSession : SystemUser? = null
    set(session) {
        field = session
        currentProfile = ProfileState()
    }

    /**
     * Order matters: systemUsers must be set before currentSession, and currentSession's setter
     * also replaces currentProfile.
     */
    init  {
        val osSystemUser = OSBridge.current().currentUser

        var systemUser : SystemUser? = null
        for( user in userGroup.users) {
            if( user.name == osSystemUser ) {
                systemUser = user
                break;
            }
        }

        // The current OS user is added when the account does not know it yet
        systemUsers = if( systemUser == null ) {
            // An unknown OS user is built with its name in both fields and appended to the list,
            // so systemUsers is never empty.
            systemUser = SystemUser( osSystemUser, osSystemUser )
            userGroup.users + systemUser
        } else {
            userGroup.users
        }

        // Assigning through the setter resets currentProfile to a blank ProfileState.
        currentSession = systemUser

        // A shared spec, then a separate spec for each profile
        val hostName = userGroup.name
        val le = Locale.getDefault()
        val tz = TimeZone.getDefault()
        // The shared spec is keyed by the random sharedSession id, so it cannot clash with any
        // profile id already loaded.
        profileSpecs[sharedSession] = com.garvivel.profiles.SharedProfile( sharedSession, hostName, le, tz )
        // Only profiles present at construction get a spec here; later ones get theirs in
        // addProfile.
        for( prof in _profiles  ) {
            profileSpecs[prof.uuid] = ReferenceProfile( prof.uuid )
        }

    }

    /**
     * Quick helper method to add a new profile to the profile list.
     *
     * @param name   The name of the profile
     * @param gender The gender of the profile
     * @param date   The optional birth date of the profile
     * @return the new profile
     */
    fun addProfile( name: String, gender: Gender, date: LocalDate?): ProfileListItem {
        // A fresh random id keys both the spec and the profile, keeping profileSpecs and the
        // profile list in step.
        val id = UUID.randomUUID().toString()
        val le = Locale.getDefault()
        val tz = TimeZone.getDefault()
        // A null birth date stays null rather than being converted.
        val jdate = date?.let { CalendarDate(it.year, it.monthValue, it.dayOfMonth) }
        profileSpecs[id] = com.garvivel.profiles.NewProfile( id, name, gender, jdate, le, tz )
        val profile = ProfileListItem(id,name,gender)
        _profiles.add(profile)
        return profile
    }

}
