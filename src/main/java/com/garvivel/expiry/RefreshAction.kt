package com.garvivel.expiry

internal class RefreshAction(private val owner: SyncService) {
  /**
   * Delegates to runSendReports on the owning service.
   */
  suspend operator fun invoke() {
    SyncService.runSendReports(owner)
  }
}
