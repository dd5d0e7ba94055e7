/*
 * Collects the tracker context's change flow, handing each emitted profile manager, or null, to
 * the tracker through ProfileCollector.
 */
package com.garvivel.appcache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi

internal class FlowCollectLambda(private val manager: ApplicationTracker) {

    @OptIn(InternalCoroutinesApi::class)
    suspend operator fun invoke(coroutineScope: CoroutineScope) = manager.context.observeChanges().collect(ProfileCollector(manager))

}
