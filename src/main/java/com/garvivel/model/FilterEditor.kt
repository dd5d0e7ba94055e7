/*
 * Exposes setters for a filter rule's blocked flag, display name and label, changing the wrapped
 * rule in place.
 */
package com.garvivel.model

class FilterEditor(private val rule: FilterRule) {

    fun setBlocked(blocked: Boolean) {
        rule.blocked = blocked
    }

    fun setDisplayName(displayName: String?) {
        rule.displayName = displayName
    }

    fun setLabel(label: String?) {
        rule.label = label
    }
}
