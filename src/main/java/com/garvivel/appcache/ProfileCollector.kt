/*
 * Passes each emitted ProfileManager, including null, straight to the tracker's forwardEvent
 * without filtering.
 */
package com.garvivel.appcache

import com.garvivel.c.continuation.ProfileManager
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileCollector(private val manager: ApplicationTracker) : FlowCollector<ProfileManager?> {

    override suspend fun emit(value: ProfileManager?) {
        manager.forwardEvent(value)
    }

}
