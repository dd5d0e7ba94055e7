package com.garvivel.expiry

internal class RefreshAction(private val owner: SyncService) {
  /**
   * Delegates to sendReports on the owning service.
   */
  suspend operator fun invoke() {
    owner.sendReports()
  }
}
