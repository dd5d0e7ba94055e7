/*
 * Null-tolerant text checks: empty means null or zero length, and blank also covers
 * whitespace-only text.
 */
package com.garvivel.cache

object TextChecks {

    @JvmStatic
    fun isNotEmpty(s: CharSequence?): Boolean = !s.isNullOrEmpty()

    @JvmStatic
    fun hasText(s: CharSequence?): Boolean = !s.isNullOrBlank()
}
