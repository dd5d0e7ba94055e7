package com.garvivel.quota.schedule

/**
 * A start time and a duration, in milliseconds. FULL starts at 0 and never ends; NONE starts at
 * Long.MAX_VALUE and lasts nothing.
 */
class Span(@JvmField val fromMillis: Long, @JvmField val durationMillis: Long) {
    companion object {
        @JvmField
        val FULL = Span(0, Long.MAX_VALUE)
        @JvmField
        val NONE = Span(Long.MAX_VALUE, 0)
    }
}
