package com.garvivel.filter.http

import com.garvivel.lists.update.RequestState
import com.garvivel.proxy2.ProxyExchange
import io.netty.handler.codec.http.HttpMessage
import io.netty.handler.codec.http.HttpRequest

/**
 * Casts to HttpRequest but changes nothing in the state.
 */
internal class NoOpHttpFilter : HttpFilter<HttpMessage> {
    override fun filter(
        message: HttpMessage,
        exchange: ProxyExchange,
        requestState: RequestState
    ) {
        val httpRequest = message as HttpRequest
    }
}
