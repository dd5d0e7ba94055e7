/*
 * Holds parameterless Guava media type constants and turns loose Content-Type text into a
 * MediaType, falling back to a caller-supplied default.
 */
package com.garvivel.cache

import com.google.common.net.MediaType
import java.util.Locale

object MediaTypes {
    @JvmField
    val HTML = MediaType.HTML_UTF_8.withoutParameters()

    @JvmField
    val XHTML = MediaType.XHTML_UTF_8.withoutParameters()

    @JvmField
    val CSS = MediaType.CSS_UTF_8.withoutParameters()

    @JvmField
    val JSON = MediaType.JSON_UTF_8.withoutParameters()

    @JvmStatic
    @JvmOverloads
    fun parseContentType(contentType: String?, def: MediaType? = null): MediaType? {
        try {
            if (TextChecks.isNotEmpty(contentType)) {
                // Trims every char up to space, lowercases, drops one trailing semicolon, strips
                // repeated content-type: prefixes, collapses doubled semicolons, rewrites charset:
                // as charset=, and cuts at the first comma. For example, " Content-Type:
                // text/html; charset:UTF-8, x" becomes "text/html; charset=utf-8".
                var trimmed = contentType!!.trim { it <= ' ' }
                trimmed = trimmed.lowercase(Locale.US)
                if (trimmed.endsWith(";")) {
                    trimmed = trimmed.substring(0, trimmed.length - 1)
                }
                while (trimmed.startsWith("content-type:")) {
                    trimmed = trimmed.substring(13).trim()
                }
                trimmed = trimmed.replace(";;", ";")
                trimmed = trimmed.replace("charset:", "charset=")
                val n = trimmed.indexOf(',')
                // A comma at index 0 is left in place, so MediaType.parse rejects the text and the
                // catch below handles it.
                if (n > 0) {
                    trimmed = trimmed.substring(0, n)
                }
                if (TextChecks.isNotEmpty(trimmed)) {
                    return MediaType.parse(trimmed)
                }
            }
        } catch (e: IllegalArgumentException) {
            // A parse failure is rescued by substring checks on the raw input. The marker plus
            // +xml maps to XML, and json or JSON maps to JSON. Anything else is logged at debug
            // and falls through to def.
            if (contentType != null && contentType.contains("mytf1news")
                    && contentType.contains("+xml")) {
                return MediaType.APPLICATION_XML_UTF_8
            } else if (contentType != null && (contentType.contains("json")
                            || contentType.contains("JSON"))) {
                return MediaType.JSON_UTF_8
            } else {
                LOG.debugWithArgs("invalid content type: '{}'", contentType)
            }
        }
        // Reached for null, empty or fully trimmed-away input, and for parse errors that were not
        // rescued.
        return def
    }

    private val LOG = LoggerWrapper.getLoggerFor("com.garvivel", "Database")
}
