/*
 * Reads and writes a policy's displayName; the getter is expression-bodied.
 */
package com.garvivel.model

internal object DisplayNameRef {
    fun get(policy: ApplicationPolicy): String? = policy.displayName

    fun set(policy: ApplicationPolicy, value: String?) {
        policy.displayName = value
    }
}
