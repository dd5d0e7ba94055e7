package com.garvivel.lists.update

import com.garvivel.model.WebFilterSettings
import kotlinx.coroutines.flow.FlowCollector

/** Checks each item and refreshes the proxy if needed. */
internal class ListChangeCollector(private val manager: HttpProxyManager) :
    FlowCollector<WebFilterSettings?> {

    /**
     * A null item is still passed to updateSubscription; the proxy refresh happens per item, not
     * batched.
     */
    override suspend fun emit(value: WebFilterSettings?) {
        if (manager.flags.updateSubscription(value)) {
            manager.updateProxy()
        }
    }
}
