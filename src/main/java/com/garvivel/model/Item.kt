/*
 * Base for synchronized entities: equality and hashCode depend only on id and exact runtime class,
 * so they stay fixed while the mutable repository link changes.
 */
package com.garvivel.model

abstract class Item(val id: String, repository: SyncSession? = null) {
    var repository: SyncSession? = repository
        set(value) {
            field = value
        }

    final override fun hashCode(): Int {
        return id.hashCode()
    }

    final override fun equals(that: Any?): Boolean {
        if (that === this) {
            return true
        } else if (that?.javaClass != javaClass) {
            return false
        }

        val thatItem = that as Item
        return thatItem.id == id
    }
}
