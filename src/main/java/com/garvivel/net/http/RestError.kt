/*
 * Holds an error code with optional message and extra text; the Int constructor maps unknown codes
 * to UNEXPECTED_ERROR.
 */
package com.garvivel.net.http

import com.google.common.base.Objects

class RestError(val code: ErrorCode, val message: String?, val extra: String?) {
    constructor(code: Int, message: String?, extra: String?) : this(ErrorCodes.findByCode(code), message, extra)

    override fun hashCode(): Int {
        return Objects.hashCode(code.code)
    }

    override fun equals(obj: Any?): Boolean {
        if (obj === this) return true
        if (obj !is RestError) return false
        if (code != obj.code) return false
        // A null message or extra on either side skips that check, so (X, null, "e") equals (X,
        // "m", "e"); hashCode reads only the code, keeping equal errors hashing alike.
        if (message != null && obj.message != null && message != obj.message) return false
        if (extra != null && obj.extra != null && extra != obj.extra) return false
        return true
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("{ result: ").append(code)
        if (message != null) {
            sb.append(", message: ").append(message)
        }
        if (extra != null) {
            sb.append(", extra: ").append(extra)
        }
        sb.append(" }")
        return sb.toString()
    }
}
