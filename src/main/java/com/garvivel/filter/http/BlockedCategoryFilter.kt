/*
 * Sets bare "filtered" error details, with no title or message, when AdultKeywords reports the
 * exchange host as an adult domain; otherwise the state is left unchanged so the chain moves on.
 */
package com.garvivel.filter.http

import com.garvivel.lists.update.ErrorDetails
import com.garvivel.lists.update.RequestState
import com.garvivel.proxy2.ProxyExchange
import com.garvivel.tags.keywords.AdultKeywords
import io.netty.handler.codec.http.HttpMessage

internal class BlockedCategoryFilter : HttpFilter<HttpMessage> {
    override fun filter(message: HttpMessage, exchange: ProxyExchange, state: RequestState) {
        if (AdultKeywords.isAdultDomain(exchange.host))
            state.errorDetails = ErrorDetails("filtered")
    }
}
