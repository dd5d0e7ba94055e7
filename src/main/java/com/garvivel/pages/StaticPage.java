/*
 * A fixed HTTP response: a status, optional header templates, and a body held either as bytes or
 * as a URL that is read the first time it is needed. toResponse builds a new full response on each
 * call. It puts the request URI in place of "$url" in header values and falls back to UTF-8 HTML
 * when no Content-Type is given.
 */
package com.garvivel.pages;

import com.garvivel.cache.ByteSearch;
import com.garvivel.proxy.Tags;
import com.garvivel.proxy2.ProxyHttpHelper;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class StaticPage {

    private final HttpResponseStatus status;
    private final HttpHeaders headers;
    private byte[] body;
    private URL url;

    public StaticPage(int status, HttpHeaders headers) {
        // A status of 0 or less becomes 403 Forbidden.
        this.status = status > 0 ? HttpResponseStatus.valueOf(status) : HttpResponseStatus.FORBIDDEN;
        this.headers = headers;
    }

    public StaticPage(int status, DefaultHttpHeaders headers, String content) {
        this(status, headers);
        this.body = content.getBytes(StandardCharsets.UTF_8);
    }

    public StaticPage(int status, DefaultHttpHeaders headers, URL url) {
        this(status, headers);
        this.url = url;
    }

    /**
     * Synchronized so that concurrent first calls read the URL only once. url is cleared even when
     * the read fails, so a failed load is not retried, and the page from then on responds with an
     * empty body.
     */
    private synchronized byte[] loadBody() {
        if (body == null && url != null) {
            try {
                body = ByteSearch.readBytes(url.openStream(), true);
            } catch (IOException e) {
                Tags.networkTag.errorWithCause(e, "failed to load page {}", url);
            }
            this.url = null;
        }
        return body;
    }

    public final FullHttpResponse toResponse(HttpVersion version, URI uri) {
        final byte[] data = loadBody();
        final FullHttpResponse response = ProxyHttpHelper.newResponseWithBody(version, status,
                data != null ? Unpooled.wrappedBuffer(data) : Unpooled.EMPTY_BUFFER);

        if (headers != null) {
            final String url = uri != null ? uri.toASCIIString() : "";
            for (Map.Entry<String, String> header : headers) {
                String value = header.getValue();
                if (value != null) {
                    value = value.replace("$url", url);
                }
                // add is used rather than set, so every configured value of a header name is kept.
                response.headers().add(header.getKey(), value);
            }

        }

        if (!response.headers().contains(HttpHeaderNames.CONTENT_TYPE)) {
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/html; charset=utf-8");
        }
        return response;
    }

}
