package com.garvivel.net.http

/**
 * Error reported by the web service: [code] is the integer of the error body's "code" member
 * (see [ErrorCodes.findByCode]), [value] the text handed on to the console.
 */
enum class ErrorCode(val code: Int, val value: String) {
    /**
     * Code 0, and also the fallback when a code text matches no entry, as the tests show.
     */
    UNEXPECTED_ERROR(0, "unexpected_error"),
    INVALID_EMAIL(1, "invalid_email"),
    INVALID_PASSWORD(2, "invalid_password"),
    DEVICE_LIMIT_REACHED(3, "device_limit_reached"),
    INACTIVE_ACCOUNT(4, "inactive_account"),
    ACCOUNT_LOCKED(5, "account_locked"),
    DUID_NOT_REGISTRED(6, "duid_not_registred")
}
