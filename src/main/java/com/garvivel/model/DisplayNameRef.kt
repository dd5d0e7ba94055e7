package com.garvivel.model

/**
 * Getter and setter pair for displayName, usable as a property handler.
 */
internal object DisplayNameRef {
    fun get(profile: ApplicationPolicy): String? = profile.displayName

    fun set(profile: ApplicationPolicy, value: String?) {
        profile.displayName = value
    }
}
