/*
 * Builds the stream-decrypting function that ArffReader takes, from a password.
 */
package com.garvivel.engine.dictionary

import java.io.InputStream

fun createWrapper(password: String): (InputStream, CipherAlgorithm, Int) -> InputStream {
    val cipher: PasswordCipher = PasswordCipher(password)
    return cipher::wrap
}
