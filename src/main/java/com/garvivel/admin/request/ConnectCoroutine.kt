/*
 * Runs a LoginRequest's execute call from a suspending function.
 */
package com.garvivel.admin.request

class ConnectCoroutine(private val connection: LoginRequest) {
	suspend fun runRequest() = connection.execute()
}
