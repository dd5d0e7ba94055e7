/*
 * Keeps each exchange's RequestState in a Netty attribute named after the class; attaching never
 * replaces an existing state, and detaching sets it back to null.
 */
package com.garvivel.lists.update

import com.garvivel.proxy2.ProxyExchange
import io.netty.util.AttributeKey

private val ATTRIBUTE_KEY = AttributeKey.valueOf<RequestState>(RequestState::class.java.name)

internal fun requestStateOf(exchange: ProxyExchange): RequestState {
    return exchange.attr(ATTRIBUTE_KEY).get()
}

internal fun attachRequestState(exchange: ProxyExchange, state: RequestState) {
    exchange.attr(ATTRIBUTE_KEY).setIfAbsent(state)
}

internal fun detachRequestState(exchange: ProxyExchange) {
    exchange.attr(ATTRIBUTE_KEY).set(null)
}
