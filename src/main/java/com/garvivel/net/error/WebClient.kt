/*
 * Sends requests on the IO dispatcher through sendRestRequest and applies a suspending block to a
 * successful response. Every outcome is wrapped in a Result.
 */
package com.garvivel.net.error

import com.garvivel.cache.ClassCasts
import com.garvivel.cache.LoggerWrapper
import com.garvivel.net.http.RestResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun executeRequest(
    executor: RequestExecutor,
    request: HttpRequest2
): Result<RestResponse> {
    return withContext(Dispatchers.IO) {
        executor.sendRestRequest(request)
    }
}

suspend fun <T> executeWith(
    request: HttpRequest2,
    executor: RequestExecutor, block: suspend (RestResponse) -> T
): Result<T> {
    // A failed send is passed on as a failure without running block.
    val response = executeRequest(executor, request)
    if (!response.isSuccess)
        return Result.failure(response.exceptionOrNull() ?: ClassCasts.fail(""))
    // runCatching turns any exception thrown by block into a failed Result.
    return runCatching { block(response.getOrThrow()) }
}

val logger = LoggerWrapper.getLoggerFor("com.garvivel", "webclient")
