/*
 * Holds the engine logger and a check that scans raw page bytes for a marker.
 */
package com.garvivel.engine

import com.garvivel.cache.LoggerWrapper
import com.garvivel.engine.logic.Usc2257Detector
import com.garvivel.engine.logic.WebContent

val logger = LoggerWrapper.getLoggerFor(
    "com.garvivel.engine",
    "Analyzer")

/**
 * Only directly parsable, identity-encoded content is scanned, across its full length.
 */
fun hasSection2257(page: FetchedPage): Boolean {
    return page.content.isDirectlyParsable()
            && page.content.encoding == WebContent.Encoding.IDENTITY
            && Usc2257Detector.containsSection2257(page.content.content, 0, page.content.length)
}
