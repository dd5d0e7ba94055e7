package com.garvivel.model

/**
 * Getter and setter pair for displayName, usable as a property handler.
 */
internal object DisplayNameRef {
    fun get(profile: WebFilterProfile): String? = profile.displayName

    fun set(profile: WebFilterProfile, value: String?) {
        profile.displayName = value
    }
}
