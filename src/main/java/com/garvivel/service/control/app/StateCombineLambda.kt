package com.garvivel.service.control.app

import com.garvivel.model.AgeGroup
import kotlinx.coroutines.flow.combine

internal class StateCombineLambda(private val owner: AppSession) {
    /**
     * Sends the proxy configuration each time connection or proxy state changes, but only while
     * connected.
     */
    suspend fun collectStates() {
        combine(
            owner.connected,
            owner.proxyState
        ) { v, state ->
            combineResult(v, state)
        }
            .collect { value: Pair<Boolean, AgeGroup> ->
                if (value.first) {
                    owner.sendProxyConfiguration(value.second)
                }
            }
    }

    private companion object {
        suspend fun combineResult(v: Boolean, state: AgeGroup) = Pair(v, state)
    }
}
