/*
 * Runs one REST call and turns its outcome into one report to the responder. Subclasses build the
 * request and may override handleResponse. execute passes a successful response to handleResponse
 * and sorts failures by type: HTTP status errors become WEB_SERVICE_ERROR with a structured
 * payload, IO errors become NETWORK_ERROR, and other errors are logged and become INTERNAL_ERROR.
 */
package com.garvivel.auth.login

import com.garvivel.expiry.SyncService
import com.garvivel.messaging.Responder
import com.garvivel.messaging.ReportCode
import com.garvivel.messaging.MessageWriter
import com.garvivel.net.error.HttpStatusException
import com.garvivel.net.error.HttpRequest2
import com.garvivel.net.http.RestResponse
import com.garvivel.net.report.model.WebServiceError
import com.garvivel.expiry.ServiceLogHolder
import java.io.IOException

abstract class BaseRequest(
    protected val session: SyncService,
    private val reporter: Responder<ReportCode>,
) {

    abstract fun buildRequest(): HttpRequest2

    suspend fun execute() {
        // buildRequest is called once per execute. Anything handleResponse throws, even an
        // IOException, is caught here and reported as INTERNAL_ERROR with its message, not as
        // NETWORK_ERROR.
        session.client.send(buildRequest())
            .onSuccess { response ->
                runCatching { handleResponse(response) }
                    .onFailure { reporter.sendText(ReportCode.INTERNAL_ERROR, it.message) }
            }
            .onFailure { e ->
                if (e is HttpStatusException) {
                    val error = e.response
                    val message = WebServiceError(e.statusCode, error.code, error.message, error.extra)
                    // The payload is one int followed by three strings (count, category value,
                    // title, subtitle), so a reader must consume them in that order.
                    reportWith(ReportCode.WEB_SERVICE_ERROR) {
                        it.writeInt(message.count)
                            .writeString(message.category.value)
                            .writeString(message.title)
                            .writeString(message.subtitle)
                    }
                }
            }
            .onFailure { e ->
                if (e is IOException) {
                    // IOException marks transport problems and is reported as NETWORK_ERROR
                    // without logging; anything else not reported above is logged first.
                    reporter.sendText(ReportCode.NETWORK_ERROR, e.message)
                } else if (e !is HttpStatusException) {
                    ServiceLogHolder.SERVICE_LOGGER.errorWithCause(e, "Rest service handling error")
                    reporter.sendText(ReportCode.INTERNAL_ERROR, e.message)
                }
            }
    }

    open suspend fun handleResponse(response: RestResponse) {
        sendOk(null)
    }

    protected fun sendOk(function: ((MessageWriter) -> Unit)?) {
        reportWith(ReportCode.OK, function)
    }

    protected fun report(code: ReportCode, message: String?) {
        reporter.sendText(code, message)
    }

    /**
     * Open so subclasses can reroute replies. Both sendOk and the WEB_SERVICE_ERROR branch of
     * execute pass through here, while the plain-text failure reports go straight to the
     * responder.
     */
    protected open fun reportWith(code: ReportCode, function: ((MessageWriter) -> Unit)?) {
        reporter.send(code, function)
    }
}
