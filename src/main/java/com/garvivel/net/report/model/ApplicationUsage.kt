package com.garvivel.net.report.model

import com.garvivel.cache.TextChecks.isNotEmpty
import com.garvivel.net.http.ErrorCode

/**
 * Text shows "category : title", adding the subtitle in parentheses only when it is non-null and
 * non-empty.
 */
class ApplicationUsage(val count: Int, val category: ErrorCode, val title: String?, val subtitle: String?) {
    override fun toString(): String {
        var text = "$category : $title"
        if (subtitle != null && isNotEmpty(subtitle)) text += " ($subtitle)"
        return text
    }
}
