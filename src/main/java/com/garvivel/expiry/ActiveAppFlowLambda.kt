/*
 * Forwards to a collector either a profile flow derived from a package's stored entry, or a single
 * null when no package name is given.
 */
package com.garvivel.expiry

import com.garvivel.c.continuation.ProfileManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

class ActiveAppFlowLambda(private val service: SyncService) {

    suspend operator fun invoke(collector: FlowCollector<ProfileManager?>, packageName: String?) {
        val flow = if (packageName != null) {
            // transformLatest cancels the transform for the previous stored value as soon as a new
            // one arrives.
            service.store.observe(packageName).transformLatest(StringFlowLambda(service))
        } else {
            flowOf(null)
        }

        collector.emitAll(flow)
    }

}
