/*
 * Checks the current license from the settings' license store. Premium and regulatory licenses
 * leave the state unchanged, an invalid license disables filtering for the request, and any other
 * kind throws IllegalStateException out of the chain.
 */
package com.garvivel.filter.http

import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.LicenseCategory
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
        // The cast requires this filter to run only on a request chain.
        val request = message as HttpRequest
        // The store's current value is read on every call, so a license change applies from the
        // next request.
        val license: License = state.settings.licenseStore.licenseState.value

        when (license.kind) {
            LicenseCategory.PREMIUM, LicenseCategory.REGULATORY -> {}
            LicenseCategory.INVALID -> state.filterMode = FilterMode.DISABLED
            else -> throw IllegalStateException("Unhandled license status=${license.kind}")
        }
    }
}
