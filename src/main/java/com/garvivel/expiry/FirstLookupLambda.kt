/*
 * Suspends until the owner's profile flow for the query emits, then returns that first value,
 * which may be null.
 */
package com.garvivel.expiry

import com.garvivel.c.continuation.ProfileManager
import kotlinx.coroutines.flow.first

internal class FirstLookupLambda(private val owner: SyncService, private val query: String) {suspend operator fun invoke(): ProfileManager? = SyncService.getProfiles(owner).observe(query).first()
}
