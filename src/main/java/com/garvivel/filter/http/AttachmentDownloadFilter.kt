/*
 * Flags a response as a denied download when the request state blocks downloads and the response
 * either has an octet-stream content type or a Content-Disposition header mentioning attachment.
 * It does this by setting error details, which the chain then turns into an error reply.
 */
package com.garvivel.filter.http

import com.google.common.net.MediaType
import com.garvivel.lists.update.ErrorDetails
import com.garvivel.lists.update.RequestState
import com.garvivel.proxy2.ProxyExchange
import com.garvivel.proxy2.ProxyHttpHelper
import io.netty.handler.codec.http.HttpMessage
import io.netty.handler.codec.http.HttpResponse
import java.util.Locale

internal class AttachmentDownloadFilter : HttpFilter<HttpMessage> {
    override fun filter(
        message: HttpMessage,
        exchange: ProxyExchange,
        state: RequestState
    ) {
        // The cast requires this filter to run only on a response chain.
        val response = message as HttpResponse

        if (state.blocksDownloads()) {
            val type = ProxyHttpHelper.contentTypeOf(response, null)
            var downloadTriggered = (type?.`is`(MediaType.OCTET_STREAM) == true)

            if (!downloadTriggered)
                // Every Content-Disposition value is checked in lowercase, so "Attachment;
                // filename=a.zip" triggers the denial.
                downloadTriggered = response.headers().getAll("Content-Disposition").any {
                    it.lowercase(Locale.US).contains("attachment")
                }

            if (downloadTriggered)
                state.errorDetails = ErrorDetails("denied.download", "Download denied", "Download denied")
        }
    }
}
