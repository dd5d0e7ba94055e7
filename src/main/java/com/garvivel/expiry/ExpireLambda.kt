/*
 * Runs when the delayed job fires: it clears the stored job, then stores a permanent value with
 * zero validity.
 */
package com.garvivel.expiry

import kotlin.time.Duration.Companion.seconds

internal class ExpireLambda(private val owner: SyncService) {
    suspend operator fun invoke() {
        SyncService.setSyncJob(owner, null)
        SyncService.getStateOf(owner).value = ExpiringValue(isPermanent = true, valid = 0.seconds)
    }
}
