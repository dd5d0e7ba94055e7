/*
 * Wraps each collector in ProfileFilterCollector, so every map the upstream emits reaches it as
 * the one named profile, or null.
 */
package com.garvivel.c.continuation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileFlow(
    private val upstream: Flow<HashMap<String, ProfileManager>>,
    private val name: String,
    private val store: ProfileStore
) : Flow<ProfileManager?>{
    override suspend fun collect(collector: FlowCollector<ProfileManager?>) {
        upstream.collect(ProfileFilterCollector<HashMap<String, ProfileManager>>(collector, name, store))
    }
}
