/*
 * Builds a PageBundle from one UTF-8 JSON document. Each top-level key names a page with a status,
 * optional headers and optional content. A 3xx entry that has no content but has a description and
 * a Location header gets a generated HTML redirect page. Content starting with "file:" becomes a
 * URL resolved against the bundle's base URL, which StaticPage reads on first use; any other
 * content becomes the body text. JSON errors are wrapped in IOException, and every failure is
 * rethrown without being declared.
 */
package com.garvivel.pages;

import com.google.common.base.Strings;
import com.garvivel.resources.bundle.BundleLoader;
import com.garvivel.json.Bundle;
import com.garvivel.json.JsonException;
import com.garvivel.cache.ByteSearch;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaderNames;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PageBundleLoader implements BundleLoader<PageBundle> {

    PageBundleLoader() {
    }

    private static PageBundle parsePages(InputStream is, URL baseUrl) {
        try {
            // The inner try turns JsonException into IOException. The outer catch then rethrows
            // any Throwable unchanged through sneakyThrow, because invoke declares no checked
            // exceptions.
            try {
                final Map<String, StaticPage> pages = new HashMap<>();
                final Bundle pageDefinitions = new Bundle(ByteSearch.readText(is, StandardCharsets.UTF_8, true));
                for (String key : pageDefinitions.keys()) {
                    final Bundle pageDefinition = pageDefinitions.getBundle(key);
                    // status is read with getInt, while headers, content and description are
                    // looked up with optional reads or a has check.
                    final int status = pageDefinition.getInt("status");

                    DefaultHttpHeaders headers = null;
                    final Bundle headerBundle = pageDefinition.optBundle("headers");
                    // An empty headers object leaves headers null, the same as having none.
                    if (headerBundle != null && headerBundle.length() > 0) {
                        headers = new DefaultHttpHeaders();
                        for (String k : headerBundle.keys()) {
                            headers.add(k, headerBundle.getString(k));
                        }
                    }

                    StaticPage page;
                    String content = pageDefinition.optString("content");
                    // For example, status 302, no content, description "Moved" and a Location of
                    // "/home" produce a page titled "Moved" that refreshes to /home immediately
                    // and links to it. A 3xx entry without a Location header keeps its empty
                    // content.
                    if (Strings.isNullOrEmpty(content) && status >= 300 && status < 400 && pageDefinition.has("description")) {
                        String title = pageDefinition.getString("description");
                        String location = headers != null ? headers.get(HttpHeaderNames.LOCATION) : null;
                        if (!Strings.isNullOrEmpty(location)) {
                            content = "<!doctype html>" +
                                    "<html><head><title>" + title + "</title>" +
                                    "<meta http-equiv='refresh' content='0; URL=" + location + "'>" +
                                    "</head><body>" +
                                    "<a href='" + location + "'>" + title + "</a>" +
                                    "</body></html>";

                        }
                    }

                    if (!Strings.isNullOrEmpty(content)) {
                        if (content.startsWith("file:")) {
                            // The "file:" prefix is 5 characters, so "file:blocked.html" resolves
                            // "blocked.html" against baseUrl. A malformed result throws
                            // MalformedURLException, which the outer catch rethrows.
                            URL reference = new URL(baseUrl, content.substring(5));
                            page = new StaticPage(status, headers, reference);
                        } else {
                            page = new StaticPage(status, headers, content);
                        }
                    } else {
                        // A page with no content has no body at all.
                        page = new StaticPage(status, headers);
                    }

                    pages.put(key, page);
                }

                return new PageBundle(pages);
            } catch (JsonException e) {
                throw new IOException(e);
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns. The throw keyword only lets the compiler see that this
            // path ends.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final PageBundle invoke(InputStream is, String baseName, Locale locale, URL baseUrl) {
        return parsePages(is, baseUrl);
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so it never fails, and the original Throwable is
        // thrown as it is.
        throw (T) thrown;
    }

}
