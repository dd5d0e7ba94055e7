/*
 * Configures a PBKDF2 hasher with the algorithm's HMAC digest and iteration count, and hands the
 * text form of stored values to PrefixedPbkdf2Formatter.
 */
package com.garvivel.cache

import de.rtner.security.auth.spi.PBKDF2Parameters
import de.rtner.security.auth.spi.SimplePBKDF2
import com.google.common.io.BaseEncoding
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

internal class Pbkdf2Hasher(
    algorithm: Algorithm,
    iterations: Int
) : SimplePBKDF2(6, PBKDF2Parameters("Hmac" + PasswordHasher.getDigestName(algorithm), "UTF-8", null, iterations)) {
    init {
        try {
            this.formatter = PrefixedPbkdf2Formatter(algorithm)
            this.sr = SecureRandom.getInstance("SHA1PRNG")
        } catch (e: NoSuchAlgorithmException) {
        }
    }

    override fun generateSalt(): ByteArray {
        // The salt becomes Base64 text bytes, which hold no '$', so the formatter can store them
        // as they are.
        return BaseEncoding.base64().encode(super.generateSalt()).toByteArray()
    }
}
