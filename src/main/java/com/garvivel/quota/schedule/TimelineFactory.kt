/*
 * Builds a Timeline from enabled ranges; otherwise returns one shared empty Timeline giving
 * Span.NONE.
 */
package com.garvivel.quota.schedule

object TimelineFactory {
    private val EMPTY = Timeline(emptyList())

    fun create(settings: TimeSettings): Timeline {
        return if (settings.isRangesEnabled) {
            Timeline(settings.getRanges())
        } else EMPTY
    }
}
