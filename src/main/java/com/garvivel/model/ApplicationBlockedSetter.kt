package com.garvivel.model

/**
 * Setter callback that stamps a fixed blocked flag onto an application policy when a synchronizer
 * applies it.
 */
internal class ApplicationBlockedSetter(private val blocked: Boolean) : (ApplicationPolicy) -> Unit {
    override fun invoke(policy: ApplicationPolicy) {
        // This also drives isEnabled, which ApplicationPolicy derives from blocked.
        policy.blocked = blocked
    }
}
