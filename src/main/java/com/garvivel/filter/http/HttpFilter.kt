package com.garvivel.filter.http

import com.garvivel.lists.update.RequestState
import com.garvivel.proxy2.ProxyExchange
import io.netty.handler.codec.http.HttpMessage

/**
 * Filters mutate the request state instead of returning a result. The chain decides what to do
 * from errorDetails and filterMode.
 */
internal interface HttpFilter<in M : HttpMessage> {
    /**
     * Applies the filtering to the message. The outcome (filter mode or error details) is
     * recorded in the request state.
     */
    fun filter(message: M, exchange: ProxyExchange, requestState: RequestState)
}
