package com.garvivel.expiry

import com.garvivel.cache.CoroutineLaunchers
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.nanoseconds

internal class ScheduleLambda(
    private val owner: SyncService,
    private val scope: CoroutineScope,
    private val value: ExpiringValue,
) {
    suspend operator fun invoke() {
        // Cancel the old job; a new one is scheduled only while the value still has time left.
        SyncService.getSyncJob(owner)?.cancel()
        // Clearing the job before publishing leaves no stale handle if scheduling is skipped.
        SyncService.setSyncJob(owner, null)

        SyncService.getStateOf(owner).value = value
        // Permanent or already expired values need no expiry job.
        if (value.isPermanent || !value.remaining.isPositive()) return

        // Converts remaining time into an absolute nanoTime point; e.g. 5s left at now gives
        // now+5s.
        val deadline = System.nanoTime().nanoseconds + value.remaining
        SyncService.setSyncJob(owner, CoroutineLaunchers.launchDelayed(scope, deadline, ExpireLambda(owner)::invoke))
    }
}
