/*
 * Buffers pending inserts and removals of items keyed by id until they are compared against a
 * current map. addItem and removeItem cancel each other out, so only the net change is kept.
 * findConflicts yields the pending inserts that are absent from the current map. findMissing
 * yields the pending removals that are present in it, and each returns null rather than an empty
 * list.
 */
package com.garvivel.model

import com.garvivel.model2.AppLog
import java.util.HashMap
import java.util.HashSet

class PendingChangeSet<T : Item?> {
    /**
     * Both collections stay null until first needed; null is treated as empty.
     */
    private var items: MutableMap<String, T>? = null
    private var deleted: MutableSet<String>? = null

    fun addItem(item: T) {
        val id = item!!.id
        // Re-adding an id that is pending removal only cancels that removal; the new item is not
        // stored.
        if (deleted != null && deleted!!.contains(id)) {
            deleted!!.remove(id)
            return
        }
        if (items == null) items = HashMap()
        items!![id] = item
    }

    fun removeItem(id: String) {
        // Removing an id that is still pending insertion drops the insert, so no removal is
        // recorded.
        if (items != null && items!!.containsKey(id)) {
            items!!.remove(id)
            return
        }
        if (deleted == null) deleted = HashSet()
        deleted!!.add(id)
    }

    // Returns the pending items not yet in currentItems; those already present are logged and dropped.
    fun findConflicts(currentItems: Map<String, T>): List<T>? {
        if (items == null || items!!.isEmpty()) return null
        val updates: MutableList<T> = ArrayList()
        for (item in items!!.values) {
            if (item != null) {
                val id = item.id
                if (!currentItems.containsKey(id)) updates.add(item) else {
                    val key: ItemKey
                    // The key is built only for the warning, so an unsupported item type throws
                    // only when it collides with an existing id.
                    key = if (item is ApplicationPolicy) ItemKey(
                        TargetType.Application,
                        item.id
                    ) else if (item is FilterRule) ItemKey(
                        TargetType.PhoneNumber,
                        item.id
                    ) else if (item is Account) ItemKey.INFO_KEY else if (item is WebFilterSettings) ItemKey.WEB_KEY else throw UnsupportedOperationException(
                        "invalid model classe"
                    )
                    AppLog.logger.warn("try to insert existing item {}. dropping change", key)
                }
            }
        }
        return if (updates.isEmpty()) null else updates
    }

    // Returns the current items matching the pending removals; unknown ids are logged and dropped.
    fun findMissing(currentItems: Map<String, T>): List<T>? {
        if (deleted == null || deleted!!.isEmpty()) return null
        val updates: MutableList<T> = ArrayList()
        for (id in deleted!!) {
            val item = currentItems[id]
            if (item != null) updates.add(item) else AppLog.logger
                .warn("try to remove non existing item '{}'. dropping change", id)
        }
        return if (updates.isEmpty()) null else updates
    }
}
