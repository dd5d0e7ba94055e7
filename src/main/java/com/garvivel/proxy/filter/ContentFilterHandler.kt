package com.garvivel.proxy.filter

import com.garvivel.cache.MediaTypes
import com.garvivel.engine.AnalysisConfig
import com.garvivel.engine.BlockResult
import com.garvivel.engine.CategorySet
import com.garvivel.engine.ContentAnalyzer
import com.garvivel.engine.FetchedPage
import com.garvivel.engine.logic.EncodingLookup
import com.garvivel.engine.logic.WebContent
import com.garvivel.proxy2.ProxyExchange
import com.garvivel.proxy2.ProxyHandler
import com.garvivel.proxy2.ProxyHttpHelper
import com.garvivel.model.AgeGroup
import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import com.garvivel.lists.update.ErrorDetails
import com.garvivel.lists.update.FilterMode
import com.garvivel.lists.update.RequestFilterHandler
import com.garvivel.lists.update.RequestState
import com.garvivel.lists.update.requestFilter
import com.garvivel.lists.update.requestStateOf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import io.netty.handler.codec.http.DefaultHttpContent
import io.netty.handler.codec.http.DefaultLastHttpContent
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.LastHttpContent
import io.netty.util.concurrent.Future

/**
 * Buffers an analyzable response for an age-restricted request, analyzes the collected content and
 * then writes it on or replaces it with a filter page. State lives per handler, so one response is
 * buffered at a time.
 */
class ContentFilterHandler : ChannelDuplexHandler() {

    private var responseBuffer: ResponseBuffer? = null

    /**
     * Also drops the reused copy array, so the next response allocates afresh.
     */
    private fun releaseBuffer() {
        responseBuffer?.release()
        responseBuffer = null
        pendingBytes = null
    }

    /**
     * Releases any partly collected content when the channel or handler goes away mid-response.
     */
    override fun handlerRemoved(context: ChannelHandlerContext) {
        releaseBuffer()
    }

    override fun channelRead(context: ChannelHandlerContext, message: Any) {
        if (message is HttpRequest) {
            val exchange = ProxyHandler.getHandler(context).currentExchange!!
            val requestState = requestStateOf(exchange)
            // Filtering applies only to non-CONNECT requests with filtering enabled and a Teenager
            // or Seventeen age group; every other request passes through untouched.
            val enable = !exchange.isConnect && requestState.filterMode != FilterMode.DISABLED && requestState.ageGroup().let { it == AgeGroup.Teenager || it == AgeGroup.Seventeen }
            if (enable) {
                // The request only keeps encodings whose content can be decoded for analysis.
                // The original request state is remembered. It is applied to the outbound response.
                // If the response should be blocked, it is replaced by our own response.
                requestState.setBuffering(true)
                // Remove the unsupported encodings from the request to ensure compressed content can be read.
                val requestHeaders = exchange.request.headers()
                val acceptable = requestHeaders.getAll(HttpHeaderNames.ACCEPT_ENCODING)
                    .flatMap { it.split(',') }.map { it.trim() }.toMutableList()
                var i = acceptable.size
                var changed = false
                // Walks backwards so removeAt(i) never shifts an element that is yet to be
                // checked.
                while (i-- > 0) {
                    val enc = acceptable[i]
                    if (!encodingMatcher.isSupportedEncoding(enc)) {
                        SERVICE_LOGGER.trace("discarding unsupported encoding: {}", enc)
                        acceptable.removeAt(i)
                        changed = true
                    }
                }
                // The header is rewritten only when something was removed, so requests with only
                // supported encodings are left byte-for-byte as received.
                if (changed) {
                    requestHeaders.set(HttpHeaderNames.ACCEPT_ENCODING, acceptable)
                }
            }
        }
        context.fireChannelRead(message)
    }

    private var pendingBytes: ByteArray? = null

    override fun write(context: ChannelHandlerContext, message: Any, promise: ChannelPromise) {
        // Every outbound write, buffered or relayed, gets the listener, so a failed write is
        // logged and closes the channel.
        promise.addListener(errorListener)

        // When buffering, the response is combined with its upstream content.
        // When analyzable, it is filtered, and then allowed through.
        // When not analyzable, it is allowed through with the real request state.
        val filter = context.requestFilter
        // Responses answer the oldest exchange still open: the request itself may be fully read.
        val exchange = filter.firstExchange
        val requestState = exchange?.let { requestStateOf(it) }
        if (requestState != null && requestState.isBuffering()) {
            if (message is HttpResponse) {
                // Discard anything buffered for a previous response.
                releaseBuffer()
                // Check whether or not the content can be analyzed
                val contentType = ProxyHttpHelper.contentTypeOf(message, MediaTypes.HTML)
                if (ContentAnalyzer.isAnalyzable(contentType)) {
                    // Wait until the entire content is collected before responding.
                    responseBuffer = ResponseBuffer(message, context.alloc())
                    // While the ResponseBuffer capacity hasn't been reached, more data can still be passed here.
                    if (message is LastHttpContent) {
                        // A response that already carries its last content is complete and is
                        // analyzed at once.
                        writeBuffered(context, promise, filter, exchange!!, requestState, lastChunk = true)
                    } else {
                        // The caller's promise completes now because the message has been taken
                        // into the buffer; the real write happens later under another promise.
                        promise.setSuccess()
                    }
                } else {
                    // Return to the initial request state before allowing the response through to the client.
                    requestState.setBuffering(false)
                    context.write(message, promise)
                }
            } else {
                // Content is only collected while a response is being buffered; anything else is relayed.
                val buffer = responseBuffer
                // Non-content messages, or content arriving with no open buffer, are written
                // unchanged.
                if (buffer == null || message !is HttpContent) {
                    // Simply relay what is received.
                    context.write(message, promise)
                } else if (!buffer.addContent(message)) {
                    // Once the size limit is reached, what has been collected is analyzed and sent
                    // as a partial chunk, or as the end when this chunk is the last; later chunks
                    // find no buffer and are relayed directly.
                    writeBuffered(context, promise, filter, exchange!!, requestState, lastChunk = message is LastHttpContent)
                } else if (message is LastHttpContent) {
                    writeBuffered(context, promise, filter, exchange!!, requestState, lastChunk = true)
                } else {
                    promise.setSuccess()
                }
            }
        } else {
            if (requestState != null && message is HttpResponse) {
                // Return to the initial request state before allowing the response through to the client.
                requestState.setBuffering(false, message)
            }
            context.write(message, promise)
        }
    }

    private fun writeBuffered(context: ChannelHandlerContext, promise: ChannelPromise, filter: RequestFilterHandler, exchange: ProxyExchange, requestState: RequestState, lastChunk: Boolean) {
        val buffer = responseBuffer!!
        val response = buffer.getResponse()

        val buf = buffer.getContent()
        // An empty body skips analysis and is passed on as an empty buffer.
        if (buffer.readableBytes() > 0) {
            val encodingName = response.headers().get(HttpHeaderNames.CONTENT_ENCODING)
            val encoding = EncodingLookup.fromName(encodingName)
            buf.markReaderIndex()

            // The content is copied into a reused array; the buffer's reader index is restored afterwards.
            val fetchLength = buf.readableBytes()
            var bytes = pendingBytes
            // The array only grows: a 100 KiB body after a 200 KiB body reuses the 200 KiB array
            // and passes fetchLength so stale trailing bytes are ignored.
            if (bytes == null || bytes.size < fetchLength) {
                bytes = ByteArray(fetchLength)
                pendingBytes = bytes
            }

            buf.readBytes(bytes, 0, fetchLength)
            // Restores the index saved by markReaderIndex so the same bytes are written on if the
            // page is allowed.
            buf.resetReaderIndex()

            val contentType = ProxyHttpHelper.contentTypeOf(response, MediaTypes.HTML)
            val fetched = FetchedPage(
                    WebContent(contentType!!, encoding, bytes, fetchLength),
                    exchange.getUri()!!)

            val listLoader = requestState.loader
            assert(requestState.ageGroup() != AgeGroup.Child)
            // In whitelist mode an empty category set is passed for analysis.
            val categories = if (requestState.filterMode == FilterMode.WHITELIST) {
                CategorySet()
            } else {
                requestState.categories
            }
            val result = ContentAnalyzer.analyze(fetched, AnalysisConfig(listLoader, categories))
            // A block whose category reports recording() does not replace the response; it falls
            // through and the content is delivered.
            if (result is BlockResult && !result.details.categories.recording()) {
                // Replace an illegal response by an empty response with the initial request state (e.g. the real response headers).
                requestState.setBuffering(true, response)

                SERVICE_LOGGER.debug("Request contains filtered category")
                // JavaScript content gets the script variant of the filter view.
                val errorView = if (fetched.content.isJavaScript()) "filtered.js" else "filtered"
                filter.respond(context.channel(), exchange, ErrorDetails(errorView))
                requestState.setBuffering(false)
                // The collected content is dropped and never reaches the client.
                releaseBuffer()
                promise.setSuccess()
                return
            }

            requestState.setBuffering(false, response)
        }

        // The retain() of the shared buffers means they must be released by the receiving handler.
        val data = if (buf.readableBytes() > 0) buf.duplicate().retain() else Unpooled.EMPTY_BUFFER
        if (lastChunk) {
            // The whole body is known here, so Content-Length replaces chunked transfer; e.g.
            // 5,000 collected bytes give "Content-Length: 5000".
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, data.readableBytes())
            response.headers().remove(HttpHeaderNames.TRANSFER_ENCODING)
            // When the response object already holds its content, it is sent with the collected
            // body in place of its own, which the buffer holds.
            if (response is LastHttpContent) {
                context.writeAndFlush((response as FullHttpResponse).replace(data), promise)
            } else {
                context.write(response)
                context.writeAndFlush(DefaultLastHttpContent(data), promise)
            }
        } else {
            if (response is LastHttpContent) {
                context.writeAndFlush((response as FullHttpResponse).replace(data), promise)
            } else {
                context.write(response)
                context.writeAndFlush(DefaultHttpContent(data), promise)
            }
        }
        // The duplicate retained above keeps the data alive for the receiving handler after this
        // release.
        releaseBuffer()
    }

    companion object {
        private val encodingMatcher = EncodingMatcher()
        /**
         * One stateless matcher and listener are shared by all handler instances.
         */
        private val errorListener: (Future<*>) -> Unit = FutureErrorLogger
    }
}
