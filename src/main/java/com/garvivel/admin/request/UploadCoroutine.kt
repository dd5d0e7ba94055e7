/*
 * Runs an UploadRequest's execute call from a suspending function.
 */
package com.garvivel.admin.request

import com.garvivel.auth.login.UploadRequest

class UploadCoroutine(private val request: UploadRequest) {
	suspend fun runRequest() = request.execute()
}
