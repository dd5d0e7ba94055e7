/*
 * Relays raw bytes between the client and the target of a CONNECT request. When both channels are
 * ready, it writes 200 through the HTTP handlers and then removes every handler before itself, so
 * later bytes pass unchanged. When the outbound channel closes, the client is closed after its
 * pending writes are flushed. An outbound error closes the client straight away.
 */
package com.garvivel.http.proxy;

import com.garvivel.proxy.Tags;
import com.garvivel.proxy2.ProxyHttpHelper;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

/**
 * The tunneling handler, for CONNECT requests, implements a simple full duplex TCP relay
 */
public final class TunnelHandler extends RelayHandler {

    @Override
    protected final void onRelayEnd(ChannelHandlerContext ctx) {
        // Closing in the listener of an empty write makes the close wait until earlier queued
        // writes have been flushed.
        ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    protected final void onRelayError(ChannelHandlerContext ctx, Throwable cause) {
        Tags.networkTag.warnWithCause(cause, "Outbound connection error");
        ctx.close();
    }

    @Override
    protected final void onRelayStart(ChannelHandlerContext ctx) {
        ctx.writeAndFlush(ProxyHttpHelper.newResponse(HttpVersion.HTTP_1_0, HttpResponseStatus.OK));
        while (ctx.pipeline().first() != this) ctx.pipeline().removeFirst();
    }

}
