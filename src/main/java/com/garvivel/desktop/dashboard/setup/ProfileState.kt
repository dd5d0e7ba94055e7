package com.garvivel.desktop.dashboard.setup

import com.garvivel.model.Gender
import com.garvivel.profiles.ProfileListItem

import java.time.LocalDate
import java.util.UUID

/**
 * Holds information on the current profile being created.
 */
class ProfileState {

    /**
     * Random per instance, so each new ProfileState gets a fresh identifier.
     */
    private val _uuid = UUID.randomUUID().toString()

    var remoteProfile : ProfileListItem? = null

    var gender : Gender? = null

    var child : Child? = null

    /**
     * Shared exactly when no gender is set; any non-null gender makes the profile non-shared.
     */
    val isShared : Boolean get() = gender == null

    /**
     * Quick holder for a Child name and birth date
     * @param name The child's name
     */
    class Child( val name: String, val birthDate : LocalDate? )

}
