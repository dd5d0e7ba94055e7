package com.garvivel.cache

import org.mindrot.jbcrypt.BCrypt

/**
 * Provide methods to hash and check passwords.
 */
object PasswordHasher {

    /**
     * Hash a password with given algorithm.
     *
     * @param algorithm The hashing algorithm.
     * @param password The password to hash.
     * @param nbIterations Ignored.
     * @param saltSize Ignored.
     *
     * @return a ASCII string representing hash value and computation parameters.
     */
    fun hash(algorithm: Algorithm, password: String, nbIterations: Int = 0, saltSize: Int = 0): String {
        // The input parameters are kept but ignored; the algorithm's default configuration is used.
        return when (algorithm) {
            // The prefix is added so that matches can identify the algorithm from the stored
            // string.
            Algorithm.BCRYPT -> algorithm.prefix() + BCrypt.hashpw(password, BCrypt.gensalt(algorithm.iterations()))
            Algorithm.PKDF2_SHA1, Algorithm.PKDF2_SHA256 -> Pbkdf2Hasher(algorithm, algorithm.iterations()).deriveKeyFormatted(password)!!
        }
    }

    /**
     * Check if given password matche the stored hash.
     *
     * @param password The password to check.
     * @param hash The hash to check against.
     *
     * @return true if match, false otherwise or if error prevent checking.
     */
    @JvmStatic
    fun matches(
        password: String?,
        hash: String?
    ): Boolean {
        // Null or empty input never matches, even against a stored hash of an empty password.
        if (hash == null || hash.isEmpty() || password == null || password.isEmpty()) {
            return false
        }

        var foundAlgorithm: Algorithm? = null

        // The first enum value whose prefix matches wins. A prefix that begins another value's
        // prefix must therefore be declared after it.
        for (algorithm in Algorithm.values()) {
            if (hash.startsWith(algorithm.prefix())) {
                foundAlgorithm = algorithm
                break
            }
        }

        if (foundAlgorithm != null) {
            return when (foundAlgorithm) {
                Algorithm.BCRYPT -> {
                    try {
                        var salt = hash.substring(7)

                        // Only the $2 version is accepted, followed either by $ or by one revision
                        // letter and $. Anything else returns false.
                        if (salt[0] == '$' && salt[1] == '2') {
                            when {
                                salt[2] == '$' -> {
                                    return BCrypt.checkpw(password, salt)
                                }
                                (salt[2] == 'a' || salt[2] == 'b' || salt[2] == 'x' || salt[2] == 'y') && salt[3] == '$' -> {
                                    // Revisions b, x and y are checked as revision a. Only the
                                    // letter at index 2 changes, and the rest of the hash is kept.
                                    if (salt[2] == 'b' || salt[2] == 'x' || salt[2] == 'y') {
                                        salt = salt.substring(0, 2) + "a" + salt.substring(3)
                                    }

                                    return BCrypt.checkpw(password, salt)
                                }
                                else -> throw IllegalArgumentException("Invalid salt revision")
                            }
                        } else {
                            throw IllegalArgumentException("Invalid salt version")
                        }
                    } catch (e: IllegalArgumentException) {
                        return false
                    }

                }
                Algorithm.PKDF2_SHA1, Algorithm.PKDF2_SHA256 -> {
                    val hasher =
                        Pbkdf2Hasher(
                            foundAlgorithm,
                            foundAlgorithm.iterations()
                        )

                    return hasher.verifyKeyFormatted(hash, password)
                }
            }
        } else {
            return false
        }
    }

    fun getDigestName(algorithm: Algorithm): String {
        return when (algorithm) {
            Algorithm.PKDF2_SHA1 -> "SHA1"
            Algorithm.PKDF2_SHA256 -> "SHA256"
            // BCRYPT uses no HMAC digest. Only the PBKDF2 values need a name.
            Algorithm.BCRYPT -> throw AssertionError("unsupported algorithm")
        }
    }

}
