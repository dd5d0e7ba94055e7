/*
 * Collects the owner's licenseStore flow into a FlowEmitter, suspending while collection runs.
 */
package com.garvivel.expiry

internal class FlowObserver(private val owner: SyncService) {
  suspend operator fun invoke() {
    owner.licenseStore.flow.collect(FlowEmitter(owner))
  }
}
