/*
 * Leaves the request state untouched, so when placed in a chain it simply lets the next filter
 * run.
 */
package com.garvivel.filter.http

import com.garvivel.lists.update.RequestState
import com.garvivel.proxy2.ProxyExchange
import io.netty.handler.codec.http.HttpMessage

/**
 * Changes nothing in the state.
 */
internal class NoOpHttpFilter : HttpFilter<HttpMessage> {
    override fun filter(
        message: HttpMessage,
        exchange: ProxyExchange,
        requestState: RequestState
    ) {
    }
}
