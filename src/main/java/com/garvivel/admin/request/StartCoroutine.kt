package com.garvivel.admin.request

import com.garvivel.auth.login.UploadRequest

class StartCoroutine(private val session: UploadRequest) {
	/**
	 * Suspends until the upload request has finished executing.
	 */
	suspend fun runRequest() = session.execute()
}
