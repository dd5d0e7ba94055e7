package com.garvivel.net.error

import com.garvivel.net.http.RestResponse
import com.garvivel.net.http.RestResponseHandler
import java.io.IOException

/**
 * Executes a REST request and wraps its outcome in a [Result], such as:
 *
 *  - If the request was successful, the result holds the response.
 *    If an error at "TCP level" occurred, the result is failed with the [IOException].
 *
 *  - If the request was executed but the response is not successful, the result is failed
 *    with a [HttpStatusException].
 *
 *  - In other cases, the result is failed with the originating [Throwable].
 *
 */
suspend fun RequestExecutor.sendRestRequest(request: HttpRequest2): Result<RestResponse> {
    return try {
        val response: RestResponse = execute(request, RestResponseHandler.INSTANCE)
        // An explicit return is used here, while the other branches yield their Result as the try
        // expression's value.
        if (response.isSuccess) {
            return Result.success(response)
        } else {
            logger.error("Invalid request: WebServices return: {}", response.error)
            // A failed response is expected to carry an error; the non-null assertion throws
            // otherwise, and the catch below turns that into a failure.
            Result.failure(HttpStatusException(response.statusCode, response.error!!))
        }
    }
    catch (e: IOException) {
        logger.errorWithCause(e, "Networking error while sending Rest request (${request.getUrl()})")
        Result.failure(e)
    }
    catch (e: Throwable) {
        logger.errorWithCause(e, "Fatal error while sending rest request")
        Result.failure(e)
    }
}
