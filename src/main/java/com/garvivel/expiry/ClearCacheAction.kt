/*
 * Clears the owning service's stateHolder when invoked as a suspend call.
 */
package com.garvivel.expiry

internal class ClearCacheAction(private val owner: SyncService) {
  suspend operator fun invoke() {
    owner.stateHolder.clear()
  }
}
