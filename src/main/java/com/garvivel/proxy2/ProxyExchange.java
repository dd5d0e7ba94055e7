/*
 * Holds one proxied request, its URI as resolved by ProxyHttpHelper, and the per-exchange state
 * ProxyHandler reads while matching responses to requests: an optional locally produced response,
 * a keep-alive override and a written flag. The constructors split on whether the URI resolved:
 * the second stores a ready response and leaves the URI null, so getHost and getRequestTarget
 * return null. setResponse is where the keep-alive override is pushed into the request's headers,
 * so disableKeepAlive must come before it to take effect there.
 */
package com.garvivel.proxy2;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.util.AsciiString;
import io.netty.util.DefaultAttributeMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class ProxyExchange extends DefaultAttributeMap {
    private final HttpRequest request;
    /**
     * Null means no override, so isKeepAlive derives the answer from the request; disableKeepAlive
     * sets it to false.
     */
    private Boolean keepAlive;
    private boolean written;
    private FullHttpResponse response;
    private URI uri;

    /**
     * Throws if the request URI cannot be resolved.
     */
    public ProxyExchange(HttpRequest request) throws URISyntaxException {
        this.request = request;
        this.uri = ProxyHttpHelper.resolveUri(request);
    }

    public ProxyExchange(HttpRequest request, FullHttpResponse response) {
        this.request = request;
        this.response = response;
    }

    public final String getHost() {
        return uri != null ? uri.getHost() : null;
    }

    public final URI getUri() {
        return uri;
    }

    public final String getRequestTarget(boolean newConnection) {
        if (uri == null)
            return null;

        String s = uri.toString();
        if (uri.isAbsolute()) {
            String scheme = uri.getScheme();
            int pos = s.indexOf('/', scheme != null ? scheme.length() + "://".length() : 0);
            if (pos > 0)
                s = s.substring(pos);
        }

        return s;
    }

    public final HttpRequest getRequest() {
        return request;
    }

    public final FullHttpResponse getResponse() {
        return response;
    }

    /**
     * Set the response; it can only be set once per exchange.
     * Applies any keep-alive override to the request's connection header.
     */
    public final void setResponse(FullHttpResponse response) {
        if (this.response != null)
            throw new IllegalArgumentException("Response already set");
        this.response = response;

        if (keepAlive != null) {
            AsciiString header = request.headers().contains(HttpHeaderNames.PROXY_CONNECTION)
                    ? HttpHeaderNames.PROXY_CONNECTION
                    : HttpHeaderNames.CONNECTION;
            request.headers().set(header, keepAlive ? HttpHeaderValues.KEEP_ALIVE : HttpHeaderValues.CLOSE);
        }

        ProxyHttpHelper.addDateHeader(this.response);
    }

    /**
     * Precedence: an override wins, CONNECT is always keep-alive, Proxy-Connection: close forces
     * false, and otherwise Netty's HttpUtil rules on the request decide.
     */
    public final boolean isKeepAlive() {
        if (keepAlive != null)
            return keepAlive;

        if (isConnect())
            return true;

        // Headers with a Proxy-Connection have different semantics
        // than Connection
        String proxyConnection = request.headers().get("Proxy-Connection");
        if (HttpHeaderValues.CLOSE.contentEqualsIgnoreCase(proxyConnection))
            return false;

        return HttpUtil.isKeepAlive(request);
    }

    /**
     * This overrides the keep alive of the original request
     */
    public final void disableKeepAlive(boolean immediate) {
        keepAlive = false;
    }

    public final boolean isConnect() {
        return request.method().equals(HttpMethod.CONNECT);
    }

    public final boolean isWritten() {
        return written;
    }

    public final void markWritten(boolean last) {
        written = true;
    }

    public final boolean hasResponse() {
        return response != null;
    }

    public static Locale defaultLocale() {
        return Locale.getDefault();
    }

}
