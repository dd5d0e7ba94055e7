/*
 * Narrows each upstream map to the named profile, loads it on the IO dispatcher under the store's
 * import mutex if it is not yet loaded, and emits it downstream, or null when the name is absent.
 */
package com.garvivel.c.continuation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ProfileFilterCollector<T>(
    private val downstream: FlowCollector<ProfileManager?>,
    private val name: String,
    private val store: ProfileStore
)  : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val map = value as HashMap<String, ProfileManager>
        val requestedManager = map[name]

        // Loads the profile on first access before handing it downstream
        val resultToEmit = requestedManager?.let { manager ->
            withContext(Dispatchers.IO) {
                // Sharing importLock with store imports keeps a lazy load and an import from
                // running at the same time.
                store.importLock.withLock {
                    if (!manager.isLoaded) {
                        manager.loadProfile(store.source)
                    }
                }
                manager
            }
        }

        downstream.emit(resultToEmit)
    }
}
