package com.garvivel.admin.request

/** Executes a resend-mail request. */
class ResendCoroutine(private val resend: ResendMailRequest) {
	/**
	 * Suspends until the resend-mail request has finished executing.
	 */
	suspend fun runRequest() = resend.execute()
}
