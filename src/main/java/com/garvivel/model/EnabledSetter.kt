package com.garvivel.model

/**
 * Setter callback that stamps a fixed enabled flag onto a profile when a synchronizer applies it.
 */
internal class EnabledSetter(private val enabled: Boolean) : (WebFilterProfile) -> Unit {
    override fun invoke(profile: WebFilterProfile) {
        profile.blocked = enabled
    }
}
