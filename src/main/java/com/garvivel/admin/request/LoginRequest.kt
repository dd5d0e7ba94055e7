/*
 * Login request that, when the outcome is OK, touches the session obtained from its AdminHandler
 * before passing the report on to the base login request.
 */
package com.garvivel.admin.request

import com.garvivel.expiry.SyncService
import com.garvivel.auth.login.LoginRequest as BaseLoginRequest
import com.garvivel.messaging.MessageWriter
import com.garvivel.messaging.Responder
import com.garvivel.messaging.ReportCode
import com.garvivel.net.report.model.LocalizedText

/** Login request that marks the admin session as active on success. */
class LoginRequest(
	responder: Responder<ReportCode>,
	credentials: LocalizedText,
	private val controller: AdminHandler,
	sync: SyncService,
) : BaseLoginRequest(sync, responder, credentials) {
	override fun reportWith(code: ReportCode, body: ((MessageWriter) -> Unit)?) {
		// Any other code skips the touch; the base reportWith runs in every case, after the touch.
		if (code == ReportCode.OK) AdminHandler.getSession(controller).touch(true)
		super.reportWith(code, body)
	}
}
