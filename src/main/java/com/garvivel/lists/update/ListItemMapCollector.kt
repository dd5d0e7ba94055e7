package com.garvivel.lists.update

import com.garvivel.c.continuation.ProfileManager
import com.garvivel.model.WebFilterSettings
import kotlinx.coroutines.flow.FlowCollector

class ListItemMapCollector(
    /** Forwarding destination */
    private val downstream: FlowCollector<WebFilterSettings?>
) : FlowCollector<ProfileManager?> {

    /**
     * A null manager, profile or web settings all emit null rather than skipping the item.
     */
    override suspend fun emit(value: ProfileManager?) {
        downstream.emit(value?.profile?.webSettings)
    }

}
