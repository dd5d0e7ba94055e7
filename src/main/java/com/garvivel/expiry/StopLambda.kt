/*
 * Delegates to the owner's sendOnProfileChange when invoked and does nothing else.
 */
package com.garvivel.expiry

internal class StopLambda(private val owner: SyncService) {suspend operator fun invoke() { owner.sendOnProfileChange() }
}
