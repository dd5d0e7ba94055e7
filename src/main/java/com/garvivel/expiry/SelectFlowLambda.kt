/*
 * Forwards every profile emission observed for the key into the collector, suspending until that
 * flow completes.
 */
package com.garvivel.expiry

import com.garvivel.c.continuation.ProfileManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class SelectFlowLambda(private val owner: SyncService) {
    suspend operator fun invoke(collector: FlowCollector<ProfileManager?>, value: String?) {
        // A null key emits a single null and finishes, observing nothing.
        val emission = if (value == null) flowOf(null)
            else owner.observeProfile(value)
        collector.emitAll(emission)
    }
}
