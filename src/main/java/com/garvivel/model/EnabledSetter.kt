package com.garvivel.model

/**
 * Setter callback that stamps a fixed enabled flag onto a profile when a synchronizer applies it.
 */
internal class EnabledSetter(private val enabled: Boolean) : (ApplicationPolicy) -> Unit {
    override fun invoke(profile: ApplicationPolicy) {
        profile.blocked = enabled
    }
}
