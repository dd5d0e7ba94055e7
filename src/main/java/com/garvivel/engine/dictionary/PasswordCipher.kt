/*
 * Decrypts password-protected dictionary streams. wrap reads a 16-byte salt from the front of the
 * stream and derives an AES key from the password with PBKDF2-HMAC-SHA1 over that salt. It reuses
 * the salt as the CBC IV, and returns the decrypting stream wrapped in ChecksumInputStream with a
 * byte derived from the password's CRC32.
 */
package com.garvivel.engine.dictionary

import com.google.common.hash.Hashing
import com.garvivel.core.io.ChecksumInputStream
import proguard.annotation.Keep
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

open class PasswordCipher @Keep constructor(private val password: String) {

    private val checksum: Byte =
        (Hashing.crc32().hashString(password, StandardCharsets.UTF_8).asInt() % 255).toByte()

    fun wrap(`in`: InputStream, algorithm: CipherAlgorithm, version: Int): InputStream {
        var salt: ByteArray?

        // Try to get salt
        if (algorithm == CipherAlgorithm.AES)
            salt = ByteArray(16)
        else
            salt = null

        // The salt bytes are consumed before decryption starts, so the cipher sees only the data
        // after them; a stream shorter than 16 bytes fails here.
        salt?.let {
            var pos = 0
            while (pos < it.size) {
                val ch = `in`.read()
                if (ch < 0)
                    throw IOException("Unexpected end of stream")
                it[pos++] = ch.toByte()
            }
        }

        try {
            return when (algorithm) {
                CipherAlgorithm.AES -> {
                    if (salt == null || salt.isEmpty() || salt.size % 16 != 0)
                        throw IllegalArgumentException("Invalid salt length ${salt?.size}. MUST be block size multiple.")

                    // Iterations double with each version: the default version 13 gives 2 shl 13 =
                    // 16384.
                    val iterations = 2 shl version

                    // Key length in bits follows the salt size, so 16 bytes give a 128-bit AES
                    // key.
                    val kspec = PBEKeySpec(password.toCharArray(),
                        salt, iterations, salt.size * 8)
                    val skey: SecretKey = SecretKeyFactory.getInstance(
                        "PBKDF2WithHmacSHA1").generateSecret(kspec)
                    val skeyspec = SecretKeySpec(skey.encoded, "AES")
                    val ivspec = IvParameterSpec(salt)

                    val cph = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    cph.init(Cipher.DECRYPT_MODE, skeyspec, ivspec)

                    ChecksumInputStream(CipherInputStream(`in`, cph), checksum)
                }
                else -> throw IllegalArgumentException("Unsupported algorithm: $algorithm")
            }
        } catch (e: GeneralSecurityException) {
            // Crypto failures surface as IOException, matching the reader's other errors.
            throw IOException("Reading error.", e)
        }
    }

}
