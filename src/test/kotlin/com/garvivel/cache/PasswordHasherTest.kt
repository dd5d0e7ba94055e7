package com.garvivel.cache

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PasswordHasherTest {

    @Test
    fun bcryptHashMatchesOnlyItsPassword() {
        val hash = PasswordHasher.hash(Algorithm.BCRYPT, "s3cret")
        // The stored form is the scheme name and $, followed by the bcrypt hash itself.
        assertTrue(hash.startsWith("bcrypt$\$2a$"))
        assertTrue(PasswordHasher.matches("s3cret", hash))
        // A single appended character must be enough to fail the match.
        assertFalse(PasswordHasher.matches("s3cret!", hash))
        // $2y$ hashes from other bcrypt implementations are checked as $2a$.
        assertTrue(PasswordHasher.matches("s3cret", hash.replace("$2a$", "$2y$")))
    }

    @Test
    fun pbkdf2HashMatchesOnlyItsPassword() {
        for (algorithm in listOf(Algorithm.PKDF2_SHA1, Algorithm.PKDF2_SHA256)) {
            val hash = PasswordHasher.hash(algorithm, "s3cret")
            // Each PBKDF2 hash starts with its algorithm prefix followed by 10000$, and both
            // algorithms are checked.
            assertTrue(hash.startsWith(algorithm.prefix() + "10000$"), hash)
            assertTrue(PasswordHasher.matches("s3cret", hash))
            assertFalse(PasswordHasher.matches("s3cret!", hash))
        }
    }

    @Test
    fun valueWithoutAKnownSchemeMatchesNothing() {
        // A value without a scheme prefix is no hash: knowing the stored value is no password.
        assertFalse(PasswordHasher.matches("s3cret", "s3cret"))
        assertFalse(PasswordHasher.matches("s3cret", "other"))
        // An empty password against an empty stored value must also fail.
        assertFalse(PasswordHasher.matches("", ""))
    }
}
