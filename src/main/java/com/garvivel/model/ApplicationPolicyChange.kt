package com.garvivel.model

/**
 * Change record for application policies; adds nothing to Change beyond fixing the type.
 */
class ApplicationPolicyChange(
    timestamp: Long,
    oldItem: ApplicationPolicy,
    newItem: ApplicationPolicy,
    changedKeys: Set<String>,
) : Change<ApplicationPolicy>(timestamp, oldItem, newItem, changedKeys)
