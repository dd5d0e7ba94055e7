/*
 * Disables filtering for a request when filtering is forced off, or when the exchange host is one
 * of the listed hosts and filtering is not forced on.
 */
package com.garvivel.filter.http

import com.garvivel.lists.update.FilterMode
import com.garvivel.lists.update.RequestState
import com.garvivel.proxy2.ProxyExchange
import io.netty.handler.codec.http.HttpMessage

internal class ExemptHostFilter : HttpFilter<HttpMessage> {
    override fun filter(
        message: HttpMessage,
        exchange: ProxyExchange,
        state: RequestState
    ) {
        val uri = exchange.uri
        // A forced-off state disables every host. A missing URI or host never counts as exempt,
        // and the leading dot in the suffix checks keeps a host like "myvendor.example" from
        // matching.
        val forcedDisabled = state.isForcedDisabled

        // the vendor's own hosts are not filtered unless filtering is forced on
        if (forcedDisabled ||
            uri?.host?.let { (it.endsWith(".vendor.example") || it == "vendor.example" ||
                    it.endsWith(".vendor-app.example") || it == "vendor-app.example") && !state.isForcedEnabled } == true)
            state.filterMode = FilterMode.DISABLED
    }
}
