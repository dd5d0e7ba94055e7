package com.garvivel.cache

/**
 * Password hashing schemes. A stored hash starts with the prefix of its scheme, e.g.
 * "bcrypt$$2a$10$..." or "pbkdf2_sha1$10000$salt$hash" (see PrefixedPbkdf2Formatter).
 */
enum class Algorithm(private val prefix: String, private val iterations: Int) {
    /**
     * For BCRYPT the number is log rounds: 10 means 2^10 = 1024 rounds.
     */
    BCRYPT("bcrypt$", 10),
    PKDF2_SHA1("pbkdf2_sha1$", 10000),
    PKDF2_SHA256("pbkdf2_sha256$", 10000);

    fun prefix(): String = prefix

    /**
     * The bcrypt log rounds, or the PBKDF2 iteration count.
     */
    fun iterations(): Int = iterations
}
