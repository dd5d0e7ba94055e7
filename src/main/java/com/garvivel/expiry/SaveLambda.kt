/*
 * Builds a status request from the owner's license store and settings, then executes it through
 * the client.
 */
package com.garvivel.expiry

import com.garvivel.app.expiry.login.buildStatusRequest

internal class SaveLambda(private val owner: SyncService) {
    suspend operator fun invoke() {
        owner.client.execute(buildStatusRequest(owner.licenseStore, owner.settings))
    }
}
