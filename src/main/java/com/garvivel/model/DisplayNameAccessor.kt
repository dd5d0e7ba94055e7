package com.garvivel.model

/**
 * Same displayName getter and setter as DisplayNameRef, with block bodies.
 */
internal object DisplayNameAccessor {
    fun get(profile: ApplicationPolicy): String? {
        return profile.displayName
    }

    fun set(profile: ApplicationPolicy, value: String?) {
        profile.displayName = value
    }
}
