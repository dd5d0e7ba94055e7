package com.garvivel.model

/**
 * Setter callback that stamps a fixed display name onto an application policy.
 */
internal class ApplicationDisplayNameSetter(private val displayName: String?) : (ApplicationPolicy) -> Unit {
    override fun invoke(policy: ApplicationPolicy) {
        // Null is stored as given and clears any earlier display name.
        policy.displayName = displayName
    }
}
