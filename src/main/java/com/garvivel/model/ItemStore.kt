package com.garvivel.model

internal interface ItemStore<T : Item> {
    fun load(identifier: String, session: SyncSession): T?

    fun copy(item: T): T

    fun save(
        newItem: T,
        changedKeys: MutableSet<String>,
        session: SyncSession
    )
}
