package com.garvivel.cache

import b.a.a.a.a.d
import b.a.a.a.a.f
import com.google.common.io.BaseEncoding
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

internal class Pbkdf2Hasher(
    algorithm: Algorithm,
    iterations: Int
) : f(6, d("Hmac" + PasswordHasher.getDigestName(algorithm), "UTF-8", null, iterations)) {
    init {
        try {
            this.b = BcryptEncoder(algorithm)
            this.a = SecureRandom.getInstance("SHA1PRNG")
        } catch (e: NoSuchAlgorithmException) {
        }
    }

    override fun a(): ByteArray {
        val value = super.a()

        return BaseEncoding.base64().encode(value).toByteArray()
    }
}
