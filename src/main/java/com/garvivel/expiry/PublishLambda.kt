/*
 * Sends the given request through the owner's client, suspending until execute returns.
 */
package com.garvivel.expiry

import com.garvivel.net.error.ResponseHandler

internal class PublishLambda(private val owner: SyncService, private val request: ResponseHandler<Unit>) {
    suspend operator fun invoke() {
        owner.client.execute(request)
    }
}
