/*
 * Invoking this suspend action calls sendAllReports on the owning service.
 */
package com.garvivel.expiry

internal class SyncAction(private val owner: SyncService) {
  suspend operator fun invoke() {
    owner.sendAllReports()
  }
}
