package com.garvivel.cache

import b.a.a.a.a.c
import b.a.a.a.a.d
import com.google.common.io.BaseEncoding

internal class BcryptEncoder(private val algorithm: Algorithm) : c {

    private val base64 = BaseEncoding.base64()

    // Returns true when the formatted value cannot be parsed.
    override fun a(
        params: d, salt: String?
    ): Boolean {
        if (salt == null) {
            return true
        }

        val parts = Regex("\\$").split(salt, 0).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (parts.count() != 4) {
            return true
        }

        val iterationCount = parts[1].toIntOrNull() ?: return true

        params.a(iterationCount)
        params.a(parts[2].toByteArray())
        params.b(base64.decode(parts[3]))

        return false
    }

    override fun a(params: d): String {
        return algorithm.prefix() + params.a() + "$" + String(params.b()) + "$" + base64.encode(params.c())
    }

}
