/*
 * Collector that forwards every License a flow emits to SyncService.onLicenseChange with its
 * owning service.
 */
package com.garvivel.expiry

import com.garvivel.net.report.model.License
import kotlinx.coroutines.flow.FlowCollector

internal class FlowEmitter(private val owner: SyncService) : FlowCollector<License> {
  override suspend fun emit(value: License) {
    SyncService.onLicenseChange(owner, value)
  }
}
