package com.garvivel.model

/**
 * Same displayName getter and setter as DisplayNameRef, with block bodies.
 */
internal object DisplayNameAccessor {
    fun get(profile: WebFilterProfile): String? {
        return profile.displayName
    }

    fun set(profile: WebFilterProfile, value: String?) {
        profile.displayName = value
    }
}
