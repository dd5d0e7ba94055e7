package com.garvivel.engine

import com.garvivel.cache.LoggerWrapper
import com.garvivel.engine.logic.Usc2257Detector
import com.garvivel.engine.logic.WebContent

val logger = LoggerWrapper.getLoggerFor(
    "com.garvivel.engine",
    "Analyzer")

/**
 * All three checks must hold; encoded content is never scanned for a 2257 section.
 */
fun isPlainText(c: FetchedPage): Boolean {
    return c.content.isDirectlyParsable()
            && c.content.encoding == WebContent.Encoding.IDENTITY
            && Usc2257Detector.containsSection2257(c.content.content, 0, c.content.length)
}
