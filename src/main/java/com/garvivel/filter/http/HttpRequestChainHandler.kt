/*
 * Runs each inbound request through the request filter chain for the channel's current exchange. A
 * request the chain answered with an error is released here, and any other request is passed to
 * the next handler.
 */
package com.garvivel.filter.http

import com.garvivel.lists.update.requestStateOf
import com.garvivel.proxy2.ProxyHandler
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.HttpRequest
import io.netty.util.ReferenceCountUtil

@ChannelHandler.Sharable
internal class HttpRequestChainHandler(
    private val filterChain: HttpFilterChain<HttpRequest>
) : SimpleChannelInboundHandler<HttpRequest>(false) {
    /**
     * Auto-release is off (the false passed to the superclass), so each request must be either
     * released or forwarded; the two paths below each do one of these.
     */
    @Throws(Exception::class)
    public override fun channelRead0(context: ChannelHandlerContext, request: HttpRequest) {
        // Requires the proxy handler to already have a current exchange, else the !! throws.
        val currentExchange = ProxyHandler.getHandler(context).currentExchange!!
        val requestState = requestStateOf(currentExchange)

        if (filterChain.apply(
                request, currentExchange, requestState,
                context
            )
        ) {
            ReferenceCountUtil.release(request)
            return
        }

        context.fireChannelRead(request)
    }
}
