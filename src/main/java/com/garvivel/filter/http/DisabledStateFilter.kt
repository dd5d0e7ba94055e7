/*
 * Switches the request to FilterMode.DISABLED when the state is not enabled, which stops the
 * filter chain without an error response; an enabled state passes through untouched.
 */
package com.garvivel.filter.http

import com.garvivel.lists.update.FilterMode
import com.garvivel.lists.update.RequestState
import com.garvivel.proxy2.ProxyExchange
import io.netty.handler.codec.http.HttpMessage

internal class DisabledStateFilter : HttpFilter<HttpMessage> {
    override fun filter(
        message: HttpMessage,
        exchange: ProxyExchange,
        state: RequestState
    ) {
        if (!state.isEnabled)
            state.filterMode = FilterMode.DISABLED
    }
}
