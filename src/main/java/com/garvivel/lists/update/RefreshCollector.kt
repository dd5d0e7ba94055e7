/*
 * Checks each batch of stamped changes for web filter settings changes and rebuilds the proxy
 * whenever the subscription flags accept the new settings.
 */
package com.garvivel.lists.update

import com.garvivel.model.Stamped
import com.garvivel.model.WebFilterSettingsChange
import kotlinx.coroutines.flow.FlowCollector

internal class RefreshCollector(private val manager: HttpProxyManager):
    FlowCollector<List<Stamped>> {

    override suspend fun emit(value: List<Stamped>) {
        // Other Stamped types are ignored, and an empty batch does nothing.
        for (change in value.filterIsInstance<WebFilterSettingsChange>()) {
            // See if the proxy needs a rebuild.
            if (manager.flags.updateSubscription(change.newItem)) {
                // A batch holding three accepted changes triggers three rebuilds.
                manager.updateProxy()
            }
        }
    }
}
