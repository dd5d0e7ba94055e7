package com.garvivel.admin.request

import com.garvivel.auth.login.ProfilesRequest

/**
 * Executes a profiles request.
 */
class CloseCoroutine(private val context: ProfilesRequest) {
	/**
	 * Suspends until the profiles request has finished executing.
	 */
	suspend fun runRequest() = context.execute()
}
