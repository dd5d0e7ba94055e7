package com.garvivel.quota.schedule

/**
 * FULL covers every non-negative millisecond; NONE has its start after its end, so it holds
 * nothing.
 */
class Span(@JvmField val fromMillis: Long, @JvmField val toMillis: Long) {
    companion object {
        @JvmField
        val FULL = Span(0, Long.MAX_VALUE)
        @JvmField
        val NONE = Span(Long.MAX_VALUE, 0)
    }
}
