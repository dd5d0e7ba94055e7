/*
 * Intercepts outgoing writes. A response head is run through the response filter chain for the
 * channel's first exchange, and body chunks are discarded when there is no exchange or the
 * exchange already holds a response. Blocked or discarded messages are released here and their
 * promise is marked successful, so the caller sees the write succeed although the original message
 * is not passed on. Anything else is written on.
 */
package com.garvivel.filter.http

import com.garvivel.lists.update.requestFilter
import com.garvivel.lists.update.requestStateOf
import com.garvivel.proxy2.ProxyExchange
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelOutboundHandlerAdapter
import io.netty.channel.ChannelPromise
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpResponse
import io.netty.util.ReferenceCountUtil

/**
 * Applies a filter chain to outgoing responses
 */
@ChannelHandler.Sharable
internal class HttpResponseChainHandler(
    private val filterChain: HttpFilterChain<HttpResponse>
) : ChannelOutboundHandlerAdapter() {
    @Throws(Exception::class)
    override fun write(context: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
        // A message that is both a response and content, such as a full response, takes only this
        // branch, so the HttpContent branch below never inspects it.
        if (msg is HttpResponse) {
            val requestFilter = context.requestFilter
            // The !! requires a first exchange whenever a response head is written; a missing one
            // throws instead of letting the response through.
            val exchange: ProxyExchange = requestFilter.firstExchange!!
            if (filterChain.apply(
                    msg, exchange, requestStateOf(exchange),
                    context
                )
            ) {
                // The chain has already written the error reply, so only the original response's
                // promise and reference are settled here.
                promise.setSuccess()
                ReferenceCountUtil.release(msg)
                return
            }
        } else if (msg is HttpContent) {
            val requestFilter = context.requestFilter
            val exchange: ProxyExchange? = requestFilter.firstExchange
            // Once a response has been substituted, the original body chunks are dropped so they
            // don't follow the replacement (the exchange may already have ended with it).
            if (exchange == null || exchange.hasResponse()) {
                promise.setSuccess()
                ReferenceCountUtil.release(msg)
                return
            }
        }
        context.write(msg, promise)
    }
}
