/*
 * Base giving subclasses an immutable timestamp fixed at construction.
 */
package com.garvivel.model

open class Stamped {
    protected constructor(timestamp: Long) {
        this.timestamp = timestamp
    }

    val timestamp: Long
}
