package com.garvivel.model

/**
 * Setter callback that stamps a fixed, non-null display name onto a profile.
 */
internal class DisplayNameSetter2(private val displayName: String?) : (ApplicationPolicy) -> Unit {
    override fun invoke(profile: ApplicationPolicy) {
        profile.displayName = displayName
    }
}
