/*
 * Adapts a flow of profile managers into a flow of their web settings by routing every source
 * value through a ListItemMapCollector to the caller's collector.
 */
package com.garvivel.lists.update

import com.garvivel.c.continuation.ProfileManager
import com.garvivel.model.WebFilterSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow mapping each [ProfileManager] to a single item. */
class ListItemFlow(private val source: Flow<ProfileManager?>) : Flow<WebFilterSettings?> {

    override suspend fun collect(collector: FlowCollector<WebFilterSettings?>) {
        // Each collect call collects the source anew, so a cold source restarts for every
        // collector.
        source.collect(ListItemMapCollector(collector))
    }
}
