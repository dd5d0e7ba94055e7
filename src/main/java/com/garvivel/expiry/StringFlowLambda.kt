/*
 * Pipes the owner's profile flow for a non-null key into the collector until that flow completes.
 */
package com.garvivel.expiry

import com.garvivel.c.continuation.ProfileManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class StringFlowLambda(private val owner: SyncService) {
    suspend operator fun invoke(collector: FlowCollector<ProfileManager?>, value: String?) {
        // With a null key, the collector gets one null and nothing is observed.
        val flow = if (value != null) owner.observeProfile(value) else flowOf(null)
        collector.emitAll(flow)
    }
}
