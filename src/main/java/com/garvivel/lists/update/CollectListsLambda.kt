/*
 * Turns each settings change into its web settings and hands them to a ListChangeCollector.
 */
package com.garvivel.lists.update

internal class CollectListsLambda(private val manager: HttpProxyManager) {

    suspend fun run() {
        ListItemFlow(manager.settings.observeChanges())
            .collect(ListChangeCollector(manager))
    }
}
