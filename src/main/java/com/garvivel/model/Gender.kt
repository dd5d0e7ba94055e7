package com.garvivel.model

/**
 * Gender of a profile; the ordinal is stored in the profile database (0 GIRL, 1 BOY).
 */
enum class Gender {
    /**
     * Keep GIRL first and BOY second, because the stored ordinals depend on it.
     */
    GIRL, BOY
}
