/*
 * A suspend wrapper whose result is whatever the request's execute call returns.
 */
package com.garvivel.admin.request

import com.garvivel.auth.login.ProfilesRequest

/**
 * Executes a profiles request.
 */
class ProfilesCoroutine(private val request: ProfilesRequest) {
	suspend fun runRequest() = request.execute()
}
