package com.garvivel.filter.http

import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.Status
import com.garvivel.lists.update.FilterMode
import com.garvivel.lists.update.RequestState
import com.garvivel.proxy2.ProxyExchange
import io.netty.handler.codec.http.HttpMessage
import io.netty.handler.codec.http.HttpRequest

internal class LicenseStatusFilter : HttpFilter<HttpMessage> {
    override fun filter(
        message: HttpMessage,
        exchange: ProxyExchange,
        state: RequestState
    ) {
        val request = message as HttpRequest
        // The live value is assumed to be a License. Any other value fails the cast.
        val license = state.session.licenseState.liveData.value as License

        // Premium and regulatory licenses leave filtering to later filters. An invalid license
        // disables filtering. Any other status throws.
        when (license.kind) {
            Status.PREMIUM, Status.REGULATORY -> {}
            Status.INVALID -> state.filterMode = FilterMode.DISABLED
            else -> throw IllegalStateException("Unhandled license status=${license.kind}")
        }
    }
}
