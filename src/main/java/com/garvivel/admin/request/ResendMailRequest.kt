/*
 * Builds a POST to the resend endpoint from a LocalizedText: its key goes as email, its value as
 * password and its locale as text, while the base request handles syncing and replying.
 */
package com.garvivel.admin.request

import com.garvivel.net.error.HttpRequest2
import com.garvivel.expiry.SyncService
import com.garvivel.auth.login.BaseRequest
import com.garvivel.messaging.Responder
import com.garvivel.messaging.ReportCode
import com.garvivel.net.report.model.LocalizedText

class ResendMailRequest(
	responder: Responder<ReportCode>,
	private val spec: LocalizedText,
	sync: SyncService,
) : BaseRequest(sync, responder) {
	override fun buildRequest(): HttpRequest2 {
		val request = HttpRequest2.post("resend")
        request.addBodyParameter("email", spec.key)
        request.addBodyParameter("password", spec.value)
        request.addBodyParameter("locale", spec.locale.toString())
		return request
	}
}
