package com.garvivel.filter.http

import com.garvivel.lists.update.RequestState
import com.garvivel.lists.update.requestFilter
import com.garvivel.proxy2.ProxyExchange
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.HttpMessage
import io.netty.handler.codec.http.HttpResponse

@ChannelHandler.Sharable
internal class HttpFilterChain<M : HttpMessage> {
    private val filters = ArrayList<HttpFilter<M>>()

    @JvmOverloads
    fun addFilter(filter: HttpFilter<M>, priority: FilterPriority = FilterPriority.NORMAL) {
        // HIGHEST inserts at index 1, just after the first filter, not at the front.
        if (priority == FilterPriority.HIGHEST)
            filters.add(1, filter)
        else
            filters.add(filter)
    }

    /**
     * Applies the filters in order until one of them sets error details or a filter mode.
     * Nothing is applied when the request state already has a filter mode.
     * @return true if a filter set error details and the error response was written back,
     * false otherwise.
     */
    fun apply(
        message: M, exchange: ProxyExchange, state: RequestState,
        context: ChannelHandlerContext
    ): Boolean {
        // check if already handled
        if (state.filterMode != null) {
            return false
        }

        // try applying filters
        for (filter in filters) {
            filter.filter(message, exchange, state)
            // Error details end the chain with a response. Without details, a filter mode stops
            // further filters. With neither set, the next filter runs.
            val errorDetails = state.errorDetails
                ?: if (state.filterMode != null) break else continue

            // The filter sets an error reason: write the response back
            context.requestFilter.respond(context.channel(), exchange, errorDetails, message is HttpResponse)
            // Recorded so later stages can see this exchange already got a response.
            state.markHandled(true, message as? HttpResponse)
            // abort further processing
            return true
        }
        return false
    }
}
