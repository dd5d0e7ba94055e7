package com.garvivel.cache

/**
 * Lowercase names stay as written; renaming changes what name() and valueOf() use.
 */
enum class Architecture {
    x86, x86_64, aarch64
}
