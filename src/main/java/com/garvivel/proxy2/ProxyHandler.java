/*
 * Keeps the HTTP exchanges of one client connection in arrival order so that responses, whether
 * coming back from upstream or built locally, leave in the order the pipelined requests came in.
 * channelRead opens and queues an exchange per request; write ties every outbound message to the
 * queue head; an outbound LastHttpContent completes that head, which fires an ExchangeSwitchEvent
 * and then either writes the next queued local response or closes the connection. Local responses
 * arrive as PendingResponseEvent user events, which read pendingExchanges and call flushPending.
 */
package com.garvivel.proxy2;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.net.URISyntaxException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ProxyHandler extends ChannelDuplexHandler {
    private static final AttributeKey<ProxyHandler> HANDLER_KEY = AttributeKey.valueOf(ProxyHandler.class.getName());

    /**
     * FIFO of unanswered exchanges; its head is the exchange every outbound write belongs to.
     */
    final Queue<ProxyExchange> pendingExchanges = new ConcurrentLinkedQueue<>();
    private ProxyExchange currentExchange;

    public static ProxyHandler getHandler(ChannelHandlerContext ctx) {
        return ctx.channel().attr(HANDLER_KEY).get();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        ctx.channel().attr(HANDLER_KEY).set(this);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        ctx.channel().attr(HANDLER_KEY).set(null);
        for (ProxyExchange ex : pendingExchanges)
            ReferenceCountUtil.release(ex.getResponse());
        pendingExchanges.clear();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        boolean fire = true;

        if (msg instanceof HttpRequest) {
            try {
                currentExchange = new ProxyExchange((HttpRequest) msg);
                pendingExchanges.add(currentExchange);
                onExchangeStarted(currentExchange);
            } catch (URISyntaxException e) {
                // The request URI could not be parsed
                FullHttpResponse badRequest = ProxyHttpHelper.newResponse(HttpVersion.HTTP_1_0, HttpResponseStatus.BAD_REQUEST);
                // A request whose URI cannot be resolved gets a 400 as its own response and is not
                // passed on; onExchangeStarted is not called for it.
                currentExchange = new ProxyExchange((HttpRequest) msg, badRequest);
                pendingExchanges.add(currentExchange);
                fire = false;
            }
        }

        assert currentExchange != null;
        if (msg instanceof HttpContent) {
            // Body chunks of an exchange that already has a local response are released here, so
            // upstream never sees them.
            if (currentExchange.hasResponse())
                fire = false;
        }

        if (fire)
            ctx.fireChannelRead(msg);
        else
            ReferenceCountUtil.release(msg);

        // At the end of a message we return back to waiting for a new one
        if (msg instanceof LastHttpContent) {
            currentExchange = null;
            // Once the request is fully read, a local response already attached to the head
            // exchange can be written.
            flushPending(ctx);
        }
    }

    protected void onExchangeStarted(ProxyExchange exchange) {
    }

    /**
     * At this point, the exchange can be reaped
     */
    protected void onExchangeRemoved(ProxyExchange exchange) {
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        boolean forward = true;

        // Whatever is written, it is in response to the first item in the queue
        ProxyExchange exchange = getFirstExchange();

        if (msg instanceof HttpResponse) {
            // A response with no pending exchange, a second response for the same exchange, or an
            // upstream response where a local one was set, is dropped and the connection is closed.
            if (exchange == null || exchange.isWritten() || exchange.getResponse() != null) {
                forward = false;

                // End this connection.
                closeConnection(ctx);
            }

            // Dropped responses are marked too, so a later response for the same exchange is also
            // refused.
            if (exchange != null) exchange.markWritten(true);
        }

        if (msg instanceof HttpContent) {
            // An upstream body is discarded when the head exchange has a local response.
            if (exchange != null && exchange.hasResponse())
                forward = false;
        }

        if (forward)
            ctx.write(msg, promise);
        else {
            // A dropped message still completes the caller's promise as success and is released
            // here, since it never reaches the next handler.
            promise.setSuccess();
            ReferenceCountUtil.release(msg);
        }

        if (msg instanceof LastHttpContent) {
            // Runs for forwarded and dropped bodies alike, and for a FullHttpResponse, which is
            // also a LastHttpContent.
            completeExchange(ctx);
        }
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof ProxyEvent) {
            ((ProxyEvent) evt).handle(ctx);
        } else {
            ctx.fireUserEventTriggered(evt);
        }
    }

    private static void closeConnection(ChannelHandlerContext ctx) {
        ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
    }

    public final ProxyExchange getCurrentExchange() {
        return currentExchange;
    }

    /**
     * Matches by object identity, so callers must pass the same HttpRequest instance channelRead
     * received.
     */
    public final ProxyExchange findExchange(HttpRequest request) {
        for (ProxyExchange ex : pendingExchanges)
            if (ex.getRequest() == request)
                return ex;
        return null;
    }

    public final ProxyExchange getFirstExchange() {
        return pendingExchanges.peek();
    }

    /**
     * Writes only the head exchange's local response and only once; later exchanges wait until
     * completeExchange removes those before them.
     */
    final void flushPending(ChannelHandlerContext ctx) {
        ProxyExchange exchange = pendingExchanges.peek();
        if (exchange != null && !exchange.isWritten()) {
            FullHttpResponse response = exchange.getResponse();
            if (response != null) {
                exchange.markWritten(true);

                writeResponse(ctx, exchange.getResponse());
            }
        }
    }

    private void completeExchange(ChannelHandlerContext ctx) {
        ProxyExchange ex = pendingExchanges.poll();
        onExchangeRemoved(ex);
        // Fired from the pipeline head, so it also passes this handler's userEventTriggered and is
        // forwarded; next is null when the queue is now empty.
        ctx.pipeline().fireUserEventTriggered(new ExchangeSwitchEvent(ex, pendingExchanges.peek()));
        // An exchange that is not keep-alive, for instance after disableKeepAlive, ends the
        // connection instead of answering the next queued request.
        if (ex != null && ex.isKeepAlive()) {
            flushPending(ctx);
        } else {
            // Close the current connection
            closeConnection(ctx);
        }
    }

    private void writeResponse(ChannelHandlerContext ctx, FullHttpResponse response) {
        writeResponseWithPromise(ctx, response, ctx.newPromise());
    }

    private void writeResponseWithPromise(ChannelHandlerContext ctx, FullHttpResponse response, ChannelPromise promise) {
        // ctx.writeAndFlush starts at the handler before this one, so the response bypasses this
        // class's write and its checks; completeExchange is therefore called directly, and may
        // recurse through flushPending to write the next ready local response.
        ctx.writeAndFlush(response, promise);
        completeExchange(ctx);
    }

    /**
     * Generic handler for packaging up non-standard responses from the server
     */
    public final void respond(Channel channel, HttpRequest request, FullHttpResponse response, boolean closeWhenDone) {
        // Throws IllegalStateException when the request has no queued exchange, for example after
        // it was already completed.
        ProxyExchange exchange = findExchange(request);
        if (exchange == null)
            throw new IllegalStateException("Could not get a context from " + request);

        fireResponse(channel, exchange, response, closeWhenDone);
    }

    private void fireResponse(Channel channel, ProxyExchange exchange, FullHttpResponse fullResponse, boolean closeWhenDone) {
        // Deliver the response through the pipeline as a user event
        channel.pipeline().fireUserEventTriggered(new PendingResponseEvent(this, exchange, fullResponse, closeWhenDone));
    }

    public void respond(Channel channel, ProxyExchange exchange, HttpResponseStatus status) {
        // Always an HTTP/1.1 response with an empty body and closeWhenDone set, so the connection
        // closes after it is written.
        fireResponse(channel, exchange, ProxyHttpHelper.newResponse(HttpVersion.HTTP_1_1, status), true);
    }

    /**
     * Answers an exchange whose target could not be reached; the connection closes after it.
     */
    public void onFailure(Channel channel, ProxyExchange exchange, HttpResponseStatus status) {
        respond(channel, exchange, status);
    }
}
