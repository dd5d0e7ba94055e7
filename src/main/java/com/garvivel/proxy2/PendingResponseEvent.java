/*
 * Carries a locally built response to one exchange through the pipeline as a user event;
 * ProxyHandler.userEventTriggered calls handle, which attaches the response, applies
 * close-after-response, and writes it only when the exchange heads the queue, otherwise it waits
 * for earlier exchanges to complete.
 */
package com.garvivel.proxy2;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;

final class PendingResponseEvent implements ProxyEvent {
    private ProxyExchange exchange;
    private FullHttpResponse response;
    private boolean closeWhenDone;
    private ProxyHandler handler;

    PendingResponseEvent(ProxyHandler handler, ProxyExchange exchange, FullHttpResponse response, boolean closeWhenDone) {
        this.handler = handler;
        this.exchange = exchange;
        this.response = response;
        this.closeWhenDone = closeWhenDone;
    }

    @Override
    public final void handle(ChannelHandlerContext ctx) {
        // setResponse throws IllegalArgumentException if this exchange already has a response.
        exchange.setResponse(response);

        // Close the connection after this response
        if (closeWhenDone)
            exchange.disableKeepAlive(false);

        // Flush if at the head of the queue
        if (handler.pendingExchanges.peek() == exchange) {
            handler.flushPending(ctx);
        }
    }
}
