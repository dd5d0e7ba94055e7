/*
 * Static HTTP helpers for the proxy: building responses that always carry Content-Length and Date
 * headers, copying a request for an upstream hop without hop-by-hop and proxy authentication
 * headers, resolving a request's target URI with a Host header fallback, and reading a response's
 * content type. resolveUri passes the target through escapeUri first, which lets targets
 * containing characters java.net.URI rejects, such as '|' or a bare '%', still parse.
 */
package com.garvivel.proxy2;

import com.google.common.base.Strings;
import com.google.common.net.MediaType;
import com.garvivel.cache.MediaTypes;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ProxyHttpHelper {
    /**
     * Stored lower case; copyRequest lowercases each name before the lookup, so matching ignores
     * case. Only Connection and Proxy-Connection are listed.
     */
    private static final Set<String> hopByHopHeaders;

    static {
        hopByHopHeaders = new HashSet<>();
        Collections.addAll(hopByHopHeaders,
                // Standard hop by hop headers
                HttpHeaderNames.CONNECTION.toString().toLowerCase(Locale.US),

                "proxy-connection"
        );
    }

    public static FullHttpResponse newResponse(HttpVersion httpVersion, HttpResponseStatus status) {
        return newResponseWithContentType(httpVersion, status, null, null);
    }

    public static FullHttpResponse newResponseWithBody(HttpVersion httpVersion, HttpResponseStatus status, ByteBuf content) {
        return newResponseWithContentType(httpVersion, status, content, "text/html;charset=utf-8");
    }

    public static DefaultFullHttpResponse newResponseWithContentType(HttpVersion httpVersion, HttpResponseStatus status, ByteBuf content, String contentType) {
        // Null content becomes an empty body with Content-Length 0 and no Content-Type; otherwise
        // Content-Length is the readable byte count, e.g. 12 for a 12-byte buffer.
        DefaultFullHttpResponse res = new DefaultFullHttpResponse(httpVersion, status, content != null ? content : Unpooled.EMPTY_BUFFER);
        if (content != null) {
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
            res.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());
        } else {
            res.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
        }
        addDateHeader(res);
        return res;
    }

    /**
     * Add a date header if we don't have one
     */
    public static void addDateHeader(FullHttpResponse response) {
        // An existing Date header is kept, so calling this twice, as setResponse does after
        // newResponse, leaves it unchanged.
        if (!response.headers().contains(HttpHeaderNames.DATE))
            response.headers().set(HttpHeaderNames.DATE, new Date());
    }

    /**
     * Copy request going off to another server, replacing the version and uri,
     * and stripping off hop-by-hop and proxy authentication headers
     */
    public static DefaultHttpRequest copyRequest(HttpRequest request, HttpVersion httpVersion, String requestTarget, boolean newConnection) {
        // Only header-only requests are accepted; a FullHttpRequest throws.
        if (request instanceof FullHttpRequest) {
            throw new IllegalArgumentException("unsupported request type");
        } else {
            DefaultHttpRequest newRequest = new DefaultHttpRequest(httpVersion, request.method(), requestTarget);
            boolean isProxy;
            for (String name : request.headers().names()) {
                isProxy = false;
                String origName = name;
                name = name.toLowerCase(Locale.US);
                if (hopByHopHeaders.contains(name)) {
                    isProxy = true;
                } else if (HttpHeaderNames.PROXY_AUTHENTICATE.contentEqualsIgnoreCase(name)
                        || HttpHeaderNames.PROXY_AUTHORIZATION.contentEqualsIgnoreCase(name)) {
                    isProxy = true;
                }
                if (!isProxy) {
                    // Uses the original spelling of the name and copies all of its values at once.
                    newRequest.headers().set(origName, request.headers().getAll(origName));
                }
            }

            return newRequest;
        }
    }

    /**
     * Produce a URI preferring the request target and falling back to the Host header
     * if necessary.  Enforce some cleanliness of this.
     */
    public static URI resolveUri(HttpRequest request) throws URISyntaxException {
        URI requestUri = null;
        if (request.method().equals(HttpMethod.CONNECT)) {
            requestUri = new URI("https://" + request.uri());
        } else {
            try {
                // A target that still fails to parse after escaping is treated like a missing one
                // and resolved from Host below.
                requestUri = new URI(escapeUri(request.uri()));
            } catch (URISyntaxException e) {
            }
            if (requestUri == null
                    || !requestUri.isAbsolute()) {
                String host = request.headers().get(HttpHeaderNames.HOST);
                if (host != null) {
                    URI hostUri = new URI("http://" + host);
                    if (requestUri != null) {
                        requestUri = hostUri.resolve(requestUri);
                    } else {
                        requestUri = hostUri;
                    }
                } else {
                    requestUri = null;
                }
            }
        }
        return requestUri;
    }

    public static MediaType contentTypeOf(HttpResponse response, MediaType defaultMediaType) {
        String contentType = response.headers().get(HttpHeaderNames.CONTENT_TYPE);
        // The header may be absent, in which case null is passed along with the default.
        return MediaTypes.parseContentType(contentType, defaultMediaType);
    }

    private static boolean isHexDigit(char ch) {
        return ch >= '0' && ch <= '9'
                || ch >= 'a' && ch <= 'f'
                || ch >= 'A' && ch <= 'F';
    }

    /**
     * Percent-escape stray '%' signs and the characters [ ] { | } in the path
     * of an absolute URI.
     */
    private static String escapeUri(String s) {
        if (Strings.isNullOrEmpty(s))
            return s;
        int length = s.length();

        int schemeStop = s.indexOf(':');
        if (schemeStop <= 0)
            return s;
        schemeStop++;
        if (schemeStop >= length)
            return s;

        while (schemeStop < length && s.charAt(schemeStop) == '/') {
            schemeStop++;
        }

        if (schemeStop >= length)
            return s;

        int pathStart = s.indexOf('/', schemeStop);
        if (pathStart < 0 || pathStart + 1 >= length)
            return s;

        // Built on the first replacement; until then nothing is copied and s itself is returned.
        StringBuilder escaped = null;
        String replacement;
        for(int i = pathStart; i < length; ++i) {
            switch(s.charAt(i)) {
                case '%':
                    // A '%' not followed by two hex digits, including one within the last two
                    // characters, becomes %25; a valid escape such as %2F stays as is.
                    if (length - i <= 2 || !isHexDigit(s.charAt(i + 1)) || !isHexDigit(s.charAt(i + 2))) {
                        replacement = "%25";
                        break;
                    }

                    replacement = null;
                    break;
                case '[':
                    replacement = "%5B";
                    break;
                case ']':
                    replacement = "%5D";
                    break;
                case '{':
                    replacement = "%7B";
                    break;
                case '|':
                    replacement = "%7C";
                    break;
                case '}':
                    replacement = "%7D";
                    break;
                default:
                    replacement = null;
            }

            if (replacement != null) {
                if (escaped == null) {
                    escaped = new StringBuilder(length + 32);
                    escaped.append(s, 0, i);
                } else if (i > pathStart) {
                    escaped.append(s, pathStart, i);
                }

                pathStart = i + 1;
                escaped.append(replacement);
            }
        }

        if (escaped != null) {
            if (pathStart < length) {
                // Copies the tail after the last replacement.
                escaped.append(s, pathStart, length);
            }

            return escaped.toString();
        } else {
            return s;
        }
    }


}
