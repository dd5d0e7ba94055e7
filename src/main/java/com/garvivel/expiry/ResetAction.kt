/*
 * Invoking this suspend action calls sendOnProfileChange on the owning service.
 */
package com.garvivel.expiry

internal class ResetAction(private val owner: SyncService) {
  suspend operator fun invoke() {
    owner.sendOnProfileChange()
  }
}
