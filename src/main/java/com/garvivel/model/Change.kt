package com.garvivel.model

import kotlin.reflect.KProperty1

/**
 * Internal representation of a change of an [Item] instance.
 *
 * @param T the object type
 */
open class Change<T : Item> protected constructor(
    timestamp: Long,
    private val oldItem: T,
    val newItem: T,
    private val changedKeys: Set<String>,
) : Stamped(timestamp) {
    val repository: SyncSession

    init {
        // Old and new items must share an id; assertions may be disabled at runtime.
        assert(oldItem.id.equals(newItem.id)) { "old and new object must have the same identifier (" + oldItem.id + " \u2260 " + newItem.id }
        // The new item must already be attached, otherwise this throws; sync attaches it before
        // creating the change.
        this.repository = newItem.repository!!
    }

    /**
     * Matches by property name, so the names must match the keys used when the change was built.
     */
    fun isChanged(property: KProperty1<T, *>): Boolean {
        return changedKeys.contains(property.name)
    }
}
