package com.garvivel.net.http

/**
 * Handler that will be executed when a request is executed.
 *
 * This handler will be given an http response that should be converted into the targeted response type.
 *
 * If an error occurred during the convertion this should return an error.
 *
 * @param <T> the type of the response
 * @see com.garvivel.net.error.RequestExecutor.execute
 */
fun interface ResponseHandler<out T> {
    /**
     * Handle the response.
     *
     * @param response the response to handle
     * @return the response representation
     */
    fun handle(response: RawResponse): Result<T>
}
