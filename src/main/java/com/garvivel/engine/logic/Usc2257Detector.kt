/*
 * Scans a byte buffer for the marker 2257 and reports whether any occurrence has one of a fixed
 * set of keywords near it, with a separator byte on both sides of the keyword. Each marker hit
 * gets a span of up to WALKING_DISTANCE bytes on either side. The scan logs and returns at the
 * first accepted keyword, and otherwise moves on to the next marker.
 */
package com.garvivel.engine.logic

import com.garvivel.cache.ByteSearch
import com.garvivel.engine.logger

object Usc2257Detector {

    /**
     * The walking distance from the 2257
     */
    const val WALKING_DISTANCE = 90

    private val keywords = arrayOf(
        "U.S.C".toByteArray(),
        "USC".toByteArray(),
        "Notice".toByteArray(),
        "record".toByteArray(),
        "Record".toByteArray(),
        "Compliance".toByteArray(),
        "NOTICE".toByteArray(),
        "Legal".toByteArray(),
        "STATEMENT".toByteArray()
    )

    /** The separator characters that must surround a used keyword  */
    private val separators = " .><s\n&,)(S/\\-\r".toByteArray()

    private val marker = "2257".toByteArray()

    @JvmStatic
    fun containsSection2257(data: ByteArray, offset: Int, length: Int): Boolean {
        // for each use of the '2257' marker
        var start = ByteSearch.indexOf(data, marker, 0, length - marker.size)
        while (start != -1) {
            // Both ends are clamped to the buffer: a marker at 30 gives from 0, and a marker at
            // 500 in a 550-byte buffer gives to 550.
            val from = if (start - WALKING_DISTANCE > 0) start - WALKING_DISTANCE else 0
            val to =
                if (start + WALKING_DISTANCE > length) length else start + WALKING_DISTANCE
            val windowLength = to - from + 1
            var used = false
            for (keyword in keywords) {
                val index = ByteSearch.indexOf(data, keyword, from, windowLength)
				// A keyword ending at or past to is skipped, which also keeps the read of the byte
				// after the keyword below length.
				if (index != -1) {
					// Verify separator chars 
					if (index + keyword.size >= to)
						continue
					// The start of the page counts as a separator.
					val precededBySeparator = index == 0 || separators.contains(data[index - 1])
					// Both the byte before and the byte after the keyword must be separators, so a
					// keyword embedded in a longer word is rejected.
					val surroundedBySeparators = precededBySeparator && separators.contains(data[index + keyword.size])
					if (!precededBySeparator || !surroundedBySeparators)
						continue
					used = true
					break
				}
            }
            if (used) {
                logger.info("Found 2257 information, terminating page")
                return true
            }
            start = ByteSearch.indexOf(
                data,
                marker,
                start + 1,
                length - (start + 1) + 1
            )
        }
        return false
    }
}
