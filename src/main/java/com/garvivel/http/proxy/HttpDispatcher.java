/*
 * Dispatches a client's HTTP requests to outbound connections, with reads on both sides driven by
 * hand. Each request's target is parsed, and a run of requests to the same host and port shares
 * one queued connection. A new target closes the client side of the previous connection and queues
 * a new one. Only the head connection's relay sits in the client pipeline. When the head has no
 * more client data and every response it owes has been written, it is removed and the next one is
 * installed. Targets that cannot be parsed or reached are answered with an error response.
 */
package com.garvivel.http.proxy;

import com.garvivel.cache.LoggerWrapper;
import com.garvivel.cache.UriUtils;
import com.garvivel.proxy.Tags;
import com.garvivel.proxy2.ProxyExchange;
import com.garvivel.proxy2.ProxyHandler;
import com.garvivel.proxy2.ProxyHttpHelper;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.ReferenceCountUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.UnresolvedAddressException;
import java.util.LinkedList;
import java.util.Queue;

public abstract class HttpDispatcher extends ChannelDuplexHandler {

    private static final LoggerWrapper LOG = Tags.networkTag;

    private Queue<ProxyConnection> connections = new LinkedList<>(); // Connections in arrival order; the head is the one whose relay is served first
    // A new connection is allocated every time a request resolves to a different target
    private TargetAddress currentTarget; // Last resolved target
    private ProxyConnection currentConnection; // Connection receiving the client's messages (the last one added)
    private Bootstrap bootstrap; // Created outbound bootstrap
    
    private boolean failed; // Whether an error response has been queued; further client data is discarded

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        // The outbound channels use the client's own event loop and channel type, so connect
        // listeners and outbound events run on the thread that runs this handler. AUTO_READ is off
        // so that the relay decides when to read from the target.
        this.bootstrap = new Bootstrap().group(ctx.channel().eventLoop())
                .channel(ctx.channel().getClass())
                .option(ChannelOption.AUTO_READ, false)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 20000);
        // Reads from the client are requested explicitly. One read is issued here to get the first
        // request.
        ctx.channel().config().setAutoRead(false);
        ctx.channel().read();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Closes every queued outbound connection once the client has gone.
        closeAll();
        bootstrap = null;
        ctx.fireChannelInactive();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // After an error response has been queued, all later client data is released unread,
        // including new requests.
        if (this.failed) {
            ReferenceCountUtil.release(msg);
            return;
        }
        if (msg instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) msg;
            TargetAddress target = parseTarget(ctx, request);
            // A null target always opens a new connection. For example, requests to a:80, a:80 and
            // then b:443 give two connections, and the second request reuses the first connection.
            if (target == null || !target.equals(currentTarget)) {
                if (currentConnection != null) {
                    // The previous connection will get no more client data. If it is the head and
                    // has no responses pending, it is retired immediately.
                    currentConnection.markClientDone();
                    if (currentConnection == connections.peek()) advanceQueue(ctx);
                }
                RelayHandler relay = null;
                ProxyConnection conn;
                if (target != null) {
                    // The subclass chooses the relay. A null result is answered with 400, the same
                    // as a target that cannot be parsed.
                    relay = resolveTarget(request, target);
                }
                if (relay != null) {
                    conn = new ProxyConnection(relay, target);
                } else {
                    conn = new ProxyConnection(null, null);
                    conn.setErrorResponse(buildErrorResponse(ProxyError.INVALID_REQUEST));
                    this.failed = true;
                }
                // Stays null after an invalid request, so the next request cannot match it.
                currentTarget = target;
                currentConnection = conn;
                connections.add(conn);
                // An error entry already at the head is answered now; one queued behind is
                // flushed by advanceQueue.
                if (relay == null && connections.peek() == conn) flushHead(ctx);
                if (relay != null) {
                    // The connection starts buffering client messages at once. They go to the
                    // relay only after both the connect and the relay installation have happened,
                    // in either order.
                    conn.connect(bootstrap, target)
                            .addListener((ChannelFutureListener) future -> {
                                if (future.isSuccess()) {
                                    conn.onConnected(ctx);
                                } else {
                                    ProxyError error = ProxyError.CONNECTION_ERROR;
                                    // A cancelled connect skips inspecting the cause and keeps
                                    // CONNECTION_ERROR, which gives 503.
                                    if (!future.isCancelled()) {
                                        Throwable cause = future.cause();
                                        // A host that cannot be resolved gives 502. Any other
                                        // failure gives 503 and is logged as an error.
                                        if (cause instanceof UnresolvedAddressException) {
                                            LOG.debug("Unknown host {}", target);
                                            error = ProxyError.HOST_NOT_FOUND;
                                        } else {
                                            LOG.errorWithCause(cause, "Connection failed");
                                        }
                                    }
                                    // Setting the error response also closes the connection and
                                    // releases any messages it buffered.
                                    conn.setErrorResponse(buildErrorResponse(error));
                                    this.failed = true;
                                }
                                // An error response is answered only if this connection is at the
                                // head. Otherwise advanceQueue answers it when the connection gets
                                // there.
                                if (connections.peek() == conn) flushHead(ctx);
                            });
                }
            }
        }
        if (currentConnection != null) {
            // This also covers the request that opened an error connection. That connection
            // releases the request instead of forwarding it.
            currentConnection.forwardMessage(ctx, msg);
        } else {
            // Only reached when the first message is not an HttpRequest.
            LOG.warn("Need to dispatch data but no forwarder found. Closing connection");
            ctx.close();
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // While any connection is queued, the relays request client reads. With an empty queue,
        // the dispatcher must ask for the next request itself.
        if (connections.isEmpty()) ctx.read();
        ctx.fireChannelReadComplete();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        ctx.write(msg, promise);
        // The end of each response is counted against the head connection, which may then be
        // retired.
        if (msg instanceof LastHttpContent) {
            connections.peek().finishRequest();
            advanceQueue(ctx);
        }
    }

    /**
     * Installs the head connection's relay, or answers with its error response.
     */
    private void flushHead(ChannelHandlerContext ctx) {
        ProxyConnection connection = connections.peek();
        FullHttpResponse error = connection.getErrorResponse();
        if (error == null) {
            // Adding the relay triggers its handlerAdded, which starts the relay if the outbound
            // side is already set up.
            ctx.pipeline().addLast(connection.getRelay());
            // If the connection is already up, its buffered messages are sent through the pipeline
            // to the relay now.
            connection.markSourceReady(ctx);
        } else {
            // The error response is written and then the client channel closes; the proxy handler
            // may answer with its own page instead.
            ProxyHandler proxy = ProxyHandler.getHandler(ctx);
            ProxyExchange exchange = proxy != null ? proxy.getFirstExchange() : null;
            if (exchange != null && !exchange.hasResponse()) {
                // The proxy handler answers the pending exchange itself. The error response was
                // never written, so it is released here.
                proxy.onFailure(ctx.channel(), exchange, error.status());
                ReferenceCountUtil.release(error);
            } else {
                ctx.writeAndFlush(error).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }

    private void advanceQueue(ChannelHandlerContext ctx) {
        ProxyConnection connection = connections.peek();
        // The head stays until the client has moved on to another target and every request's
        // response has been fully written.
        if (!connection.isComplete()) return;

        // Removing the relay calls its handlerRemoved, which closes the outbound channel.
        ctx.pipeline().remove(connection.getRelay());
        connections.poll();
        connection.close();
        if (!connections.isEmpty()) {
            flushHead(ctx);
        } else {
            // The queue is empty, so the dispatcher takes over client reads again.
            ctx.read();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOG.errorWithCause(cause, "HttpDispatcher error");
        // Closes every outbound connection before closing the client channel.
        closeAll();
        ctx.close();
    }

    private void closeAll() {
        for (ProxyConnection conn : connections) {
            conn.close();
        }
        connections.clear();
    }

    /**
     * Returns the correct relay handler to use for this request
     * @param request HTTP request being processed
     * @param target  The target address
     * @return The relay handler to use for this request, or null to answer with a 400 response and close the connection
     */
    protected abstract RelayHandler resolveTarget(HttpRequest request, TargetAddress target);

    /**
     * Returns null when the URI has no host or cannot be parsed, and the request is then answered
     * with 400.
     */
    protected TargetAddress parseTarget(ChannelHandlerContext ctx, HttpRequest request) {
        try {
            URI uri = ProxyHttpHelper.resolveUri(request);
            if (uri == null || uri.getHost() == null) return null;
            // UriUtils.resolvePort gives the scheme's default port when the URI has none.
            return new TargetAddress(uri.getHost(), UriUtils.resolvePort(uri));
        } catch (URISyntaxException e) {
            LOG.warn("Invalid request URI {}", request);
            return null;
        }
    }

    /**
     * Maps each failure to a status: connect failure gives 503, unknown host gives 502, bad
     * request gives 400, and anything else gives 500.
     */
    private static FullHttpResponse buildErrorResponse(ProxyError error) {
        HttpResponseStatus status;
        switch (error) {
            case CONNECTION_ERROR: status = HttpResponseStatus.SERVICE_UNAVAILABLE; break;
            case HOST_NOT_FOUND:   status = HttpResponseStatus.BAD_GATEWAY; break;
            case INVALID_REQUEST:  status = HttpResponseStatus.BAD_REQUEST; break;
            default:               status = HttpResponseStatus.INTERNAL_SERVER_ERROR; break;
        }
        return ProxyHttpHelper.newResponse(HttpVersion.HTTP_1_1, status);
    }
}
