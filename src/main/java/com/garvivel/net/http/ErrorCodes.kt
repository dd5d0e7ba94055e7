package com.garvivel.net.http

/**
 * Factory of the error code depending of the integer code.
 */
object ErrorCodes {
    @JvmStatic
    fun findByCode(code: Int): ErrorCode {
        // Linear scan over all enum values; the first value with a matching code wins.
        for (r in ErrorCode.values()) {
            if (r.code == code) return r
        }

        return ErrorCode.UNEXPECTED_ERROR
    }
}
