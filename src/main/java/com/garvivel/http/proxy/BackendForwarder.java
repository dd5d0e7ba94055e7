/*
 * Passes everything read from the outbound channel to the client through the relay and couples
 * flow control in both directions. The outbound channel is read again only while the client
 * channel can take writes, and client reads resume once the outbound channel becomes writable.
 * Outbound errors are logged, handed to the relay and close the outbound channel.
 */
package com.garvivel.http.proxy;

import com.garvivel.cache.LoggerWrapper;
import com.garvivel.proxy.Tags;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Sends all data and errors received on the outbound channel to a RelayHandler.
 */
public final class BackendForwarder extends ChannelInboundHandlerAdapter {

    private static LoggerWrapper LOG = Tags.networkTag;

    private final RelayHandler relay;

    public BackendForwarder(RelayHandler relay) {
        this.relay = relay;
    }

    @Override
    public final void handlerAdded(ChannelHandlerContext ctx) {
        // Gives the relay this outbound context so it can read, write and close the outbound side.
        relay.setPeerContext(ctx);
    }

    @Override
    public final void channelRead(ChannelHandlerContext ctx, Object msg) {
        relay.writeToClient(msg);
    }

    @Override
    public final void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.fireChannelReadComplete();
        if (relay.isClientWritable()) ctx.read();
    }

    @Override
    public final void channelWritabilityChanged(ChannelHandlerContext ctx) {
        ctx.fireChannelWritabilityChanged();
        if (ctx.channel().isWritable()) relay.resumeRead();
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOG.warnWithCause(cause, "Outbound channel error");
        relay.fireError(cause);
        ctx.close();
    }

}
