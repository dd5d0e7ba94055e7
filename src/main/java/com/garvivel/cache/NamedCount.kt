/*
 * Renders a name with its count, as "name (3)" when requested and the count is positive, otherwise
 * as the bare name. toString always requests it.
 */
package com.garvivel.cache

import org.slf4j.LoggerFactory

class NamedCount(private val name: String, val count: Int) {
    fun describe(withCount: Boolean): String = if (withCount && count > 0) {
        "$name ($count)"
    } else {
        name
    }

    override fun toString(): String = describe(true)

    companion object {
        private val LOG = LoggerFactory.getLogger(NamedCount::class.java)
    }
}
