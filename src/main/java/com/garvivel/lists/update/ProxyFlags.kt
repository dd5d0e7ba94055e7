/*
 * Tracks whether the proxy should run: isActive needs both enabled and a filtering subscription.
 * Each setter returns true only when isActive changed, e.g. enabling with no subscription returns
 * false.
 */
package com.garvivel.lists.update

import com.garvivel.model.AgeGroup
import com.garvivel.model.WebFilterSettings

internal class ProxyFlags {
    private var enabled = false
    private var hasSubscription = false

    val isActive: Boolean get() = enabled && hasSubscription

    fun setEnabled(enabled: Boolean): Boolean {
        val before = isActive
        this.enabled = enabled
        return before != isActive
    }

    fun updateSubscription(filterSettings: WebFilterSettings?): Boolean {
        val before = isActive
        hasSubscription = filterSettings != null &&
                filterSettings.filterMode != AgeGroup.Disabled
        return before != isActive
    }
}
