package com.garvivel.model

/**
 * Change record for profiles; adds nothing to Change beyond fixing the type.
 */
internal class ProfileChange(
    timestamp: Long,
    oldItem: WebFilterProfile,
    newItem: WebFilterProfile,
    changedKeys: MutableSet<String>,
) : Change<WebFilterProfile>(timestamp, oldItem, newItem, changedKeys)
