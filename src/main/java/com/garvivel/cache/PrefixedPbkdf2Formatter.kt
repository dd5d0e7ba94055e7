/*
 * Converts PBKDF2 parameters to and from a dollar-separated string: algorithm prefix, iteration
 * count, salt text and Base64 derived key.
 */
package com.garvivel.cache

import de.rtner.security.auth.spi.PBKDF2Formatter
import de.rtner.security.auth.spi.PBKDF2Parameters
import com.google.common.io.BaseEncoding

internal class PrefixedPbkdf2Formatter(private val algorithm: Algorithm) : PBKDF2Formatter {

    private val base64 = BaseEncoding.base64()

    // Returns true when the formatted value cannot be parsed.
    override fun fromString(
        params: PBKDF2Parameters, formatted: String?
    ): Boolean {
        if (formatted == null) {
            return true
        }

        val parts = Regex("\\$").split(formatted, 0).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Trailing empty pieces were dropped first; any count other than four reports a parse
        // failure.
        if (parts.count() != 4) {
            return true
        }

        // A non-numeric count also returns true, a failure, instead of throwing.
        val iterationCount = parts[1].toIntOrNull() ?: return true

        params.iterationCount = iterationCount
        // The salt stays as its text bytes, not decoded, to match toString, which writes
        // String(params.salt).
        params.salt = parts[2].toByteArray()
        params.derivedKey = base64.decode(parts[3])

        return false
    }

    override fun toString(params: PBKDF2Parameters): String {
        return algorithm.prefix() + params.iterationCount + "$" + String(params.salt) + "$" + base64.encode(params.derivedKey)
    }

}
