package com.garvivel.quota.schedule

/**
 * Why access is limited: the app is blocked outright, its daily quota runs out, or a denied time
 * range begins. The ordinal goes on the wire; allOrNothing marks the outright block.
 */
enum class AccessMode(val allOrNothing: Boolean) {
    /**
     * Append new modes at the end; inserting one changes what the other side decodes.
     */
    Deny(true),
    Quota(false),
    TimeRange(false)
}
