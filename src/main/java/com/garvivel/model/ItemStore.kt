/*
 * Lets synchronizers load, copy and save one item type through a session.
 */
package com.garvivel.model

interface ItemStore<T : Item> {
    fun load(identifier: String, session: SyncSession): T?

    fun copy(item: T): T

    fun save(
        newItem: T,
        changedKeys: Set<String>,
        session: SyncSession
    )
}
