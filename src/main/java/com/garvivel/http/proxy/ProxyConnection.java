package com.garvivel.http.proxy;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.List;

// Pairs a relay handler with its outbound connection and buffers client messages until both sides are ready
class ProxyConnection {
    private final TargetAddress target;
    private final RelayHandler  relay;

    /**
     * Keeps the future so close can close the outbound channel even while a connect is still in
     * progress.
     */
    private       ChannelFuture connectFuture; // Non-null once connecting, null after closing
    private       List<Object>  pendingMessages; // Non-null until the buffered messages are flushed, null afterwards

    // Number of HTTP requests forwarded whose response has not been fully written yet
    private int openRequests;
    // The (possibly error) response to return, if we were unable to either connect to the target host
    // or (for the initial request) to resolve the target URI in the first place.
    private FullHttpResponse errorResponse;
    private boolean clientDone;
    private boolean sourceReady;
    private boolean connected;

    ProxyConnection(RelayHandler relay, TargetAddress target) {
        this.target = target;
        this.relay = relay;
        pendingMessages = new ArrayList<>();
    }

    public String toString() {
        return "Connection "+hashCode()+" <"+target+">";
    }

    public final RelayHandler getRelay() { return relay; }

    /**
     * Buffered messages are released downstream only once both the relay is in the pipeline and
     * the outbound channel is connected, whichever comes last.
     */
    public final void markSourceReady(ChannelHandlerContext ctx) {
        sourceReady = true;
        if (connected) flushPending(ctx);
    }

    /**
     * Closing is deferred to onConnected when not yet connected, so the relay never stops reading
     * before its buffered data is flushed.
     */
    public final void markClientDone() {
        clientDone = true;
        if (connected) relay.markClosing();
    }

    public final void onConnected(ChannelHandlerContext ctx) {
        connected = true;
        if (sourceReady) {
            flushPending(ctx);
            if (clientDone) relay.markClosing();
        }
    }

    public final ChannelFuture connect(Bootstrap bs, TargetAddress target) {
        connectFuture = bs.handler(new ConnectInitializer(this, relay)).connect(target.host, target.port);
        return connectFuture;
    }

    /**
     * Buffered messages are replayed in arrival order; setting the list to null afterwards makes
     * forwardMessage pass later messages straight through.
     */
    private void flushPending(ChannelHandlerContext ctx) {
        if (pendingMessages != null) {
            for (Object msg : pendingMessages) {
                ctx.fireChannelRead(msg);
            }
            pendingMessages = null;
        }
    }

    /**
     * Safe to call more than once: both fields are nulled, so a second call neither closes again
     * nor releases buffered messages twice.
     */
    public final void close() {
        if (connectFuture != null) {
            connectFuture.channel().close();
            connectFuture = null;
        }
        if (pendingMessages != null) {
            for (Object msg : pendingMessages) {
                ReferenceCountUtil.release(msg);
            }
            pendingMessages = null;
        }
    }

    /**
     * A connection with no client done flag stays at the head of the queue even with zero open
     * requests, since more requests may still arrive.
     */
    public final boolean isComplete() {
        // Note: do we need to wait too for the outgoing connections being closed?
        return clientDone && openRequests == 0;
    }

    public final void finishRequest() {
        assert openRequests > 0;
        openRequests--;
    }

    /**
     * Once an error response is set, client data is dropped and released instead of being
     * buffered, since nothing will consume it.
     */
    public final void forwardMessage(ChannelHandlerContext ctx, Object msg) {
        if (errorResponse == null) {
            if (msg instanceof HttpRequest) openRequests++;
            if (pendingMessages == null) {
                ctx.fireChannelRead(msg);
            } else {
                pendingMessages.add(msg);
            }
        } else {
            ReferenceCountUtil.release(msg);
        }
    }

    public final FullHttpResponse getErrorResponse() { return errorResponse; }
    /**
     * Closing here also releases any buffered messages, so setting an error discards all pending
     * client data.
     */
    public final void setErrorResponse(FullHttpResponse response) {
        errorResponse = response;
        close();
    }
}
