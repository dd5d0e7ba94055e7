/*
 * Reads and writes an application policy's displayName, null included, through block-bodied
 * functions.
 */
package com.garvivel.model

internal object DisplayNameAccessor {
    fun get(policy: ApplicationPolicy): String? {
        return policy.displayName
    }

    fun set(policy: ApplicationPolicy, value: String?) {
        policy.displayName = value
    }
}
