/*
 * Feeds change batches from the current profile's flow into a RefreshCollector for as long as
 * settings keep changing.
 */
package com.garvivel.lists.update

import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.transformLatest

internal class CollectLatestListsLambda(private val manager: HttpProxyManager) {

    suspend fun run() {
        // transformLatest cancels the previous profile's flow on each new value, and a null
        // profile contributes nothing.
        manager.settings.observeChanges()
            .transformLatest { profile ->
                emitAll(profile?.profileFlow ?: emptyFlow())
            }
            .collect(RefreshCollector(manager))
    }

}
