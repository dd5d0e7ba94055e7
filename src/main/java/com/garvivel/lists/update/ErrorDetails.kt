/*
 * Holds an error page code with optional message and details; fallbackDetails defaults to details
 * when omitted.
 */
package com.garvivel.lists.update

class ErrorDetails @JvmOverloads internal constructor(
    val code: String,
    private val message: String? = null,
    val details: String? = null,
    fallbackDetails: String? = null
) {
    private val fallbackDetails: String?

    init {
        this.fallbackDetails = fallbackDetails ?: details
    }
}
