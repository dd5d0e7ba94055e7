/*
 * Proxy handler that creates a RequestState when each exchange starts and removes it when the
 * exchange ends, so filters can fetch it with requestStateOf. respond turns ErrorDetails into an
 * answer: CONNECT exchanges get a bare 403 and a closed connection. Other requests get the
 * localized page named by the error code, or a bare 403 when the bundle has no such page.
 */
package com.garvivel.lists.update

import com.garvivel.expiry.ServiceLogHolder
import com.garvivel.expiry.SyncService
import com.garvivel.filter.xol.XolListLoader
import com.garvivel.proxy2.ProxyExchange
import com.garvivel.proxy2.ProxyHandler
import com.garvivel.proxy2.ProxyHttpHelper
import io.netty.channel.Channel
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpResponseStatus
import kotlin.jvm.JvmOverloads

class RequestFilterHandler internal constructor(
    private val settings: SyncService,
    private val xolListLoader: XolListLoader
) : ProxyHandler() {

    override fun onExchangeStarted(exchange: ProxyExchange) {
        ServiceLogHolder.SERVICE_LOGGER.trace("Start processing request: {} {}", exchange.request.method(), exchange.uri)
        super.onExchangeStarted(exchange)
        // super runs first, then the state is attached; because attaching uses setIfAbsent, a
        // repeated start keeps the first state.
        attachRequestState(exchange, RequestState(exchange, settings, xolListLoader))
    }

    override fun onExchangeRemoved(exchange: ProxyExchange) {
        ServiceLogHolder.SERVICE_LOGGER.trace("End processing request: {} {}", exchange.request.method(), exchange.uri)
        super.onExchangeRemoved(exchange)
        detachRequestState(exchange)
    }

    @JvmOverloads
    fun respond(
        channel: Channel,
        exchange: ProxyExchange,
        details: ErrorDetails,
        close: Boolean = exchange.isConnect
    ) {
        val request = exchange.request
        val response: FullHttpResponse
        if (exchange.isConnect) {
            response = ProxyHttpHelper.newResponseWithBody(request.protocolVersion(), HttpResponseStatus.FORBIDDEN, null)
            // For CONNECT the close argument is ignored and the connection is always closed.
            respond(channel, request, response, true)
        } else {
            // Uses the default locale rather than one taken from the request.
            val locale = ProxyExchange.defaultLocale()
            val bundle = ProxyServer.load(locale)
            val template = bundle.getPage(details.code)
            response = template?.toResponse(request.protocolVersion(), exchange.uri)
                ?: ProxyHttpHelper.newResponseWithBody(
                    request.protocolVersion(),
                    HttpResponseStatus.FORBIDDEN,
                    null
                )
            respond(channel, request, response, close)
        }
    }

    override fun onFailure(channel: Channel, exchange: ProxyExchange, status: HttpResponseStatus) {
        // BAD_GATEWAY adds the host to the message, e.g. a failed host a.b gives "Host not found:
        // a.b"; the host must be non-null here. Other statuses use the bare code, and both cases
        // close the connection.
        val details = if (status == HttpResponseStatus.BAD_GATEWAY) {
            ErrorDetails("error.network", "Host not found: " + exchange.host!!)
        } else ErrorDetails("error.network")
        respond(channel, exchange, details, close = true)
    }
}
