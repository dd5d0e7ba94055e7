package com.garvivel.http.proxy;

import com.garvivel.proxy.Tags;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.ReferenceCountUtil;

/**
 * Base class for relay handlers such as TunnelHandler.
 * It is roughly symmetrical - but not completely because one of the two channel might not be
 * initialized at the beginning.
 *
 * This class handles the pipe itself is all its details : pausing one channel if the other is
 * unwritable (to prevent saturation), closing all channels when one closes...
 *
 * Only subclasses need to worry about 3 things:
 * <ul>
 *     <li>When both channels are ready, and what to do then</li>
 *     <li>When (this) channel is closing, and what to do then</li>
 *     <li>If there was an error with the pipe, and what to do then</li>
 * </ul>
 */
public abstract class RelayHandler extends ChannelInboundHandlerAdapter {

    // Own context, and the context of the outbound channel (null until set and after closing)
    private ChannelHandlerContext context;
    private ChannelHandlerContext peerContext;

    // Set once the client will send no more data through this relay; stops reading from the source channel
    protected boolean closing;

    protected RelayHandler() {
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        context = ctx;
        onOwnContextAdded();
    }

    /**
     * Runs when both contexts exist; whichever of own or peer context is set last triggers the
     * start.
     */
    private void onOwnContextAdded() {
        if (context != null && peerContext != null) {
            // When the outbound side closes, the subclass decides how to end the client side.
            peerContext.channel().closeFuture().addListener((ChannelFutureListener) future -> onRelayEnd(context));
            onRelayStart(context);
            if (!closing) context.read();
            // The outbound channel is read only if the client can accept more data, to avoid
            // buffering beyond capacity.
            if (context.channel().isWritable()) peerContext.read();
        }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        closePeer(); // Make sure peer channel doesn't hang on
    }

    /**
     * Called when the outbound side drains; no further client reads once closing.
     */
    final void resumeRead() {
        if (!closing) context.read();
    }

    /**
     * Reports whether the client channel can accept writes.
     */
    final boolean isClientWritable() {
        return context != null && context.channel().isWritable();
    }

    /**
     * Writes from the pipeline tail so data passes through every client-side handler.
     */
    final ChannelFuture writeToClient(Object msg) {
        return context.pipeline().writeAndFlush(msg);
    }

    /**
     * Errors travel as user events so they reach this relay in the client pipeline.
     */
    final void fireError(final Throwable cause) {
        context.pipeline().fireUserEventTriggered(cause);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof Throwable) {
            onRelayError(context, (Throwable)evt);
        } else {
            ctx.fireUserEventTriggered(evt);
        }
    }

    /** This method is called when both channel are ready, we can now do something with them */
    protected abstract void onRelayStart(ChannelHandlerContext ctx);

    /** Closes the peer channel, if any. */
    private void closePeer() {
        if (peerContext != null) {
            peerContext.close();
            peerContext = null;
        }
    }

    /** Called when the peer channel has been closed. */
    protected abstract void onRelayEnd(ChannelHandlerContext ctx);

    /** Called when the peer channel (destination of the relay) signals an error */
    protected abstract void onRelayError(ChannelHandlerContext ctx, Throwable cause);

    final void setPeerContext(ChannelHandlerContext peerContext) {
        this.peerContext = peerContext;
    }

    /**
     * Adding the forwarder sets the peer context before subclasses see the channel.
     */
    final void attachForwarder(SocketChannel sch) {
        sch.pipeline().addLast(new BackendForwarder(this));
        onChannelReady(sch);
    }

    final void markClosing() {
        closing = true;
    }

    /**
     * Called when the outbound channel is initialized, after its forwarder has been added.
     * Subclasses may do something on this channel (like adding channel handlers).
     */
    protected void onChannelReady(SocketChannel sch) { }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Holds because reads stop once closing is set; only already requested reads can still
        // arrive.
        assert !closing : "Should never receive data while closing";
        if (peerContext != null) {
            peerContext.writeAndFlush(msg);
        } else {
            // Data arriving before or after the outbound channel exists is released to avoid
            // leaks.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.fireChannelReadComplete();
        // Client reads continue only while the outbound side keeps up, giving backpressure.
        if (!closing && peerContext != null && peerContext.channel().isWritable()) {
            ctx.read();
        }
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) {
        ctx.fireChannelWritabilityChanged();
        // Client became writable again, so reading from the outbound side resumes.
        if (peerContext != null && ctx.channel().isWritable()) peerContext.read();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        closePeer();
        ctx.fireChannelInactive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        Tags.networkTag.errorWithCause(cause, "*** Client->Proxy channel exception");
        closePeer();
        ctx.close();
    }

}
