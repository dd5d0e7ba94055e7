/*
 * Timestamped record of items added to and removed from a list in one session; either list may be
 * null.
 */
package com.garvivel.model

open class ListChange<T : Item> : Stamped {
    protected constructor(
        timestamp: Long,
        repository: SyncSession,
        added: List<T>?,
        removed: List<T>?,
    ) : super(timestamp) {
        this.repository = repository
        this.added = added
        this.removed = removed
    }

    val repository: SyncSession
    val added: List<T>?
    val removed: List<T>?
}
