/*
 * Matches the exchange URI against the loader's white and black lists and records the result in
 * the request state. A matching whitelist entry sets WHITELIST mode, which ends the chain.
 * Otherwise, a Child age group blocks the request outright, and a blacklist entry in one of the
 * state's blocked categories sets error details. Nothing is checked when the age group is
 * Disabled.
 */
package com.garvivel.filter.http

import com.garvivel.xol.OptionSet
import com.garvivel.xol.XolFile
import com.garvivel.expiry.ServiceLogHolder
import com.garvivel.lists.update.ErrorDetails
import com.garvivel.lists.update.FilterMode
import com.garvivel.lists.update.RequestState
import com.garvivel.proxy2.ProxyExchange
import com.garvivel.model.AgeGroup
import io.netty.handler.codec.http.HttpMessage
import java.net.URI

internal class UrlBlockingFilter : HttpFilter<HttpMessage> {
    private fun blockRequest(
        exchange: ProxyExchange,
        state: RequestState,
        errorReason: String,
        errorTitle: String?,
        errorMessage: String?
    ) {
        ServiceLogHolder.SERVICE_LOGGER.trace("Xol filter: block request to {}", exchange.uri)
        // Title and message are added only for CONNECT requests outside the Child group. Because
        // the Child path calls this too, a child block always gets reason-only details; for
        // example, a CONNECT from a Child yields ErrorDetails("filtered.child").
        val errorDetails = if (exchange.isConnect && state.ageGroup() !== AgeGroup.Child)
            ErrorDetails(errorReason, errorTitle, errorMessage)
        else
            ErrorDetails(errorReason)

        state.errorDetails = errorDetails
    }

    /**
     * Returns null when the list has not loaded or its load failed; when a list is present, the !!
     * requires a non-null URI.
     */
    private fun findMatch(uri: URI?, xol: XolFile?): OptionSet? {
        return if (xol != null)
            xol.findUrlEntry(uri!!.toASCIIString())
        else
            null
    }

    override fun filter(
        message: HttpMessage,
        exchange: ProxyExchange,
        state: RequestState
    ) {
        if (state.ageGroup() !== AgeGroup.Disabled) {
            val uri = exchange.uri
            val listLoader = state.loader
            val whiteListMatch: OptionSet? = findMatch(uri, listLoader.getWhiteList())
            if (whiteListMatch != null && whiteListMatch.matches()) {
                // no need to perform filtering: this request is whitelisted !
                state.filterMode = FilterMode.WHITELIST
                return
            } else  {
                if (state.ageGroup() === AgeGroup.Child) {
                    blockRequest(exchange, state, "filtered.child", null, null)
                    return
                }

                // From here the age group is never Child. A blacklist hit outside the blocked
                // categories whose entry matches becomes WHITELIST, while no hit or a non-matching
                // entry leaves the state unchanged for later filters.
                val blackListMatch: OptionSet? = findMatch(uri, listLoader.getBlackList())
                if (blackListMatch != null) {
                    // the matched entry belongs to a blocked category
                    if (state.categories.matches(blackListMatch)) {
                        blockRequest(
                            exchange, state, "filtered",
                            "title", "message"
                        )
                        return
                    }
                    // false positive
                    else if (blackListMatch.matches())
                        state.filterMode = FilterMode.WHITELIST
                }
            }
        }
    }
}
