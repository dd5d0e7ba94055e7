/*
 * Combines the session's connection and proxy age-group flows, and sends the latest age group each
 * time either flow emits while connected. Values emitted while disconnected are not sent, but
 * reconnecting emits again with the current age group.
 */
package com.garvivel.service.control.app

import com.garvivel.model.AgeGroup
import kotlinx.coroutines.flow.combine

internal class StateCombineLambda(private val owner: AppSession) {
    suspend fun collectStates() {
        combine(
            owner.connected,
            owner.proxyState
        ) { isConnected, state ->
            combineResult(isConnected, state)
        }
            .collect { value: Pair<Boolean, AgeGroup> ->
                if (value.first) {
                    owner.sendProxyConfiguration(value.second)
                }
            }
    }

    private companion object {
        suspend fun combineResult(isConnected: Boolean, state: AgeGroup) = Pair(isConnected, state)
    }
}
