package com.garvivel.lists.update

import com.google.common.net.MediaType
import com.garvivel.cache.MediaTypes
import com.garvivel.cache.TextChecks
import com.garvivel.cache.isExcludedTextType
import com.garvivel.model.AgeGroup
import com.garvivel.model.SyncSession
import com.garvivel.engine.CategorySet
import com.garvivel.expiry.ServiceLogHolder
import com.garvivel.expiry.SyncService
import com.garvivel.filter.xol.XolListLoader
import com.garvivel.proxy2.ProxyExchange
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponse
import java.net.URI
import java.net.URISyntaxException

/**
 * Holds the per-request filtering state for one proxy exchange; it is attached when a request
 * starts and detached when it ends.
 */
internal class RequestState(
    private val exchange: ProxyExchange,
    val settings: SyncService,
    val loader: XolListLoader
) {
    /**
     * The session is read once, at construction, so a profile change during a request does not
     * affect that request.
     */
    private val session: SyncSession? = settings.findCurrentApp()?.profile

    val categories = CategorySet()
    var errorDetails: ErrorDetails? = null
    var checked = false

    /** Set by the request chain: DISABLED or WHITELIST ends filtering for this request. */
    var filterMode: FilterMode? = null

    /** Filtering applies only to a session whose profile filters. */
    val isEnabled: Boolean get() = hasSession() && ageGroup() != AgeGroup.Disabled

    /** Nothing forces filtering on or off for a request: the vendor hosts stay exempt. */
    val isForcedEnabled = false
    val isForcedDisabled = false

    private var buffering = false

    fun isBuffering() = buffering

    /** Buffering is on while a response is held for content analysis. */
    fun setBuffering(buffering: Boolean, response: HttpResponse? = null) {
        this.buffering = buffering
    }

    /** Records that the chain answered this exchange itself. */
    fun markHandled(handled: Boolean, response: HttpResponse?) {
        checked = handled
    }

    init {
        categories.loadDefaults()
    }

    /**
     * A relative Referer is resolved against the exchange URI; if the exchange has no URI, the
     * result is null. A malformed header is logged and also yields null.
     */
    private fun parseReferer(): URI? {
        return exchange.request.headers()[HttpHeaderNames.REFERER]?.let { text ->
            try {
                var referer = URI(text)
                if (!referer.isAbsolute) {
                    referer = exchange.uri?.resolve(referer) ?: return@let null
                }
                referer
            } catch (e: URISyntaxException) {
                ServiceLogHolder.SERVICE_LOGGER.warnWithCause(e, "failed to parse referer header")
                null
            }
        }
    }

    fun hasSession() = session != null

    /**
     * With no session or no web settings, downloads count as not blocked.
     */
    fun blocksDownloads() = session?.webSettings?.downloadBlocked ?: false

    /**
     * With no session or no web settings, AgeGroup.Disabled is used.
     */
    fun ageGroup() = session?.webSettings?.filterMode ?: AgeGroup.Disabled

    fun isVendorHost(): Boolean {
        return when (exchange.host) {
            "www.vendor-fr.example", "search.vendor-net.example" -> true
            else -> false
        }
    }

    fun isVendorDomain(): Boolean {
        // A null host never matches.
        val host = exchange.host ?: return false
        return host.endsWith(".vendor-com.example") || host.endsWith(".vendor-messenger.example") ||
                host == "family.carrier.example"
    }

    /**
     * With a response, only a 200 response whose Content-Type is not a text type counts. With no
     * response, the request's Accept header is checked instead.
     */
    fun checkGoogleMaps(enabled: Boolean, response: HttpResponse?) {
        if (!enabled) return

        // Get content type from response or request accepted
        val isText = if (response != null) response.status()
            .code() == 200 && !isTextType(response.headers()[HttpHeaderNames.CONTENT_TYPE])
        else isTextType(exchange.request.headers()[HttpHeaderNames.ACCEPT])

        // Vendor hosts return here, before the referer is parsed.
        if (isVendorHost()) return

        if (!isVendorDomain() && isText) {
            parseReferer()?.let { referer ->
                if ("maps.google.com" == referer.host) {
                    exchange.host?.let { host ->
                        if (!host.endsWith("google.com")) {
                            // no action is taken for these requests
                        }
                    }
                }
            }
        }
    }

    /**
     * Parameters after the first ';' are dropped, then the rest is split on commas. For example,
     * "text/html, application/json;q=0.9" gives ["text/html", " application/json"]. A ';' at index
     * 0 is kept as is.
     */
    private fun splitContentTypes(value: String): Array<String> {
        var contentType = value
        val index = contentType.indexOf(';')
        if (index > 0) {
            contentType = contentType.substring(0, index)
        }
        if (contentType.contains(",")) {
            return contentType.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        }
        return arrayOf(contentType)
    }

    private fun isTextType(value: String?): Boolean {
        if (value == null || !TextChecks.hasText(value)) {
            return false
        }
        for (type in splitContentTypes(value)) {
            val mediaType = MediaTypes.parseContentType(type, null)
            if (mediaType != null && mediaType.`is`(MediaType.ANY_TEXT_TYPE) && !mediaType.isExcludedTextType && !mediaType.`is`(MediaTypes.CSS)) {
                return true
            }
        }
        return false
    }
}
