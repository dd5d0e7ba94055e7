/*
 * Relays plain-HTTP proxy requests to their target server. Once the outbound channel is ready,
 * HTTP codecs are added to it. Each incoming request is copied with the request target that its
 * exchange provides, and the client's connection preference is carried over. When the relay ends,
 * the client connection is closed unless closing is already under way.
 */
package com.garvivel.proxy.handlers;

import com.garvivel.proxy.Tags;
import com.garvivel.proxy2.ProxyHandler;
import com.garvivel.proxy2.ProxyHttpHelper;
import com.garvivel.http.proxy.RelayHandler;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponseDecoder;

public final class HttpProxyHandler extends RelayHandler {

    @Override
    protected final void onChannelReady(SocketChannel outbound) {
        super.onChannelReady(outbound);
        // addFirst puts the encoder and decoder at the head of the outbound pipeline, so requests
        // relayed out are encoded and server responses are decoded into HTTP objects before they
        // reach the handlers behind them.
        outbound.pipeline().addFirst(new HttpRequestEncoder(), new HttpResponseDecoder());
    }

    @Override
    protected final void onRelayStart(ChannelHandlerContext ctx) {
    }

    @Override
    protected final void onRelayEnd(ChannelHandlerContext ctx) {
        if (!this.closing) {
            // Writing an empty buffer and then closing in its listener lets earlier pending writes
            // flush before the client channel closes.
            ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    protected final void onRelayError(ChannelHandlerContext ctx, Throwable cause) {
        Tags.networkTag.warnWithCause(cause, "{}: outbound error", ctx.channel());
    }

    @Override
    public final void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof HttpRequest) {
            final HttpRequest request = (HttpRequest) msg;

            final ProxyHandler proxy = ProxyHandler.getHandler(ctx);
            // The target string comes from the exchange that the proxy handler matches to this
            // request, not from the raw request line.
            final String uri = proxy.findExchange(request).getRequestTarget(true);

            final HttpRequest copy = ProxyHttpHelper.copyRequest(request, request.protocolVersion(), uri, false);
            // The Proxy-Connection header that clients send to proxies takes priority, and
            // Connection is only the fallback. Whichever is found is set as Connection on the
            // copy.
            String connection = request.headers().get("proxy-connection");
            if (connection == null) {
                connection = request.headers().get(HttpHeaderNames.CONNECTION);
            }
            if (connection != null) {
                copy.headers().set(HttpHeaderNames.CONNECTION, connection);
            }
            msg = copy;
        }
        // Messages that are not requests, such as body content, are passed on unchanged.
        super.channelRead(ctx, msg);
    }

}
