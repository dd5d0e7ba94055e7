/*
 * Builds the Netty pipeline of the filtering HTTP proxy. The codec, RequestFilterHandler,
 * ContentFilterHandler and RequestHandlerFactory are created anew for each pipeline. The resource
 * handler and both filter-chain handlers are created once per server and reused by every pipeline.
 * The PageBundles companion loads the localized page templates that RequestFilterHandler uses for
 * error responses.
 */
package com.garvivel.lists.update

import com.garvivel.expiry.SyncService
import com.garvivel.proxy.filter.ContentFilterHandler
import com.garvivel.proxy.handlers.RequestHandlerFactory
import com.garvivel.proxy.handler.ResourceHandler
import com.garvivel.filter.http.AttachmentDownloadFilter
import com.garvivel.filter.http.BlockedCategoryFilter
import com.garvivel.filter.http.DisabledStateFilter
import com.garvivel.filter.http.ExemptHostFilter
import com.garvivel.filter.http.HttpFilterChain
import com.garvivel.filter.http.HttpRequestChainHandler
import com.garvivel.filter.http.HttpResponseChainHandler
import com.garvivel.filter.http.LicenseStatusFilter
import com.garvivel.filter.http.NoOpHttpFilter
import com.garvivel.filter.http.UrlBlockingFilter
import com.garvivel.filter.xol.XolListLoader
import com.garvivel.proxy.HttpServerBase
import com.garvivel.pages.PageBundle
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpServerCodec
import java.util.Locale
import kotlin.jvm.JvmStatic

internal class ProxyServer(
    host: String, port: Int,
    private val settings: SyncService,
    private val xolListLoader: XolListLoader
) : HttpServerBase(host, port) {

    companion object PageBundles {
        @JvmStatic
        fun load(locale: Locale): PageBundle = PageBundle.loadBundle("pages/pages", locale)
    }

    private val resourceHandler = ResourceHandler()
    /**
     * Registration order puts ExemptHostFilter first and UrlBlockingFilter last; reordering
     * changes which filter is met first.
     */
    private val requestFilter: HttpRequestChainHandler = run {
        val requestChain = HttpFilterChain<HttpRequest>().apply {
            addFilter(ExemptHostFilter())
            addFilter(LicenseStatusFilter())
            addFilter(DisabledStateFilter())
            addFilter(NoOpHttpFilter())
            addFilter(BlockedCategoryFilter())
            addFilter(UrlBlockingFilter())
        }
        HttpRequestChainHandler(requestChain)
    }
    /**
     * The response chain holds a single filter, which handles attachment downloads.
     */
    private val responseFilter: HttpResponseChainHandler = HttpResponseChainHandler(HttpFilterChain<HttpResponse>().apply {
        addFilter(AttachmentDownloadFilter())
    })

    override fun initPipeline(pipeline: ChannelPipeline) {
        // The codec comes first because every later handler works on decoded HttpRequest and
        // HttpResponse objects rather than raw bytes.
        pipeline.addLast(
            HttpServerCodec(),
            RequestFilterHandler(settings, xolListLoader),
            resourceHandler,
            requestFilter,
            ContentFilterHandler(),
            responseFilter,
            RequestHandlerFactory()
        )
    }
}
