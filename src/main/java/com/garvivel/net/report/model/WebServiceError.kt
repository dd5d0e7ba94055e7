package com.garvivel.net.report.model

import com.garvivel.cache.TextChecks.isNotEmpty
import com.garvivel.net.http.ErrorCode

/**
 * An error answer of the web service, as the service reports it to the console: the HTTP status
 * (count), the server's error code (category), its message (title) and detail (subtitle).
 * Text shows "category : title", adding the subtitle in parentheses only when it is non-null and
 * non-empty.
 */
class WebServiceError(val count: Int, val category: ErrorCode, val title: String?, val subtitle: String?) {
    override fun toString(): String {
        // A null title prints as the word null.
        var text = "$category : $title"
        // For example, INVALID_EMAIL with title "x" and an empty subtitle gives "INVALID_EMAIL :
        // x".
        if (subtitle != null && isNotEmpty(subtitle)) text += " ($subtitle)"
        return text
    }
}
