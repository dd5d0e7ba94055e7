/*
 * Pairs a request with a suspending block that turns its RestResponse into a result.
 */
package com.garvivel.net.error

import com.garvivel.net.http.RestResponse

class ResponseHandler<ResultTy>(val request: HttpRequest2, val block: suspend (RestResponse) -> ResultTy)
