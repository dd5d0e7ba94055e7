package com.garvivel.model

/**
 * Change record for profiles; adds nothing to Change beyond fixing the type.
 */
class ProfileChange(
    timestamp: Long,
    oldItem: WebFilterProfile,
    newItem: WebFilterProfile,
    changedKeys: Set<String>,
) : Change<WebFilterProfile>(timestamp, oldItem, newItem, changedKeys)
