/*
 * Scores each dictionary language by the words of a text and picks the strongest, plus a runner-up
 * when it is nearly as strong. Word hits add into one weight per language. One pass over the
 * weights then finds the top two and the total, and each pick's confidence is its share of that
 * total.
 */
package com.garvivel.engine.logic

import com.garvivel.engine.dictionary.Dictionary
import com.garvivel.engine.dictionary.WordContainer

fun detectLanguage(words: WordContainer, dictionary: Dictionary): LanguageResult {
    val wordCountCap = 3

    val lookup = dictionary.languageInfos
            ?: throw IllegalStateException("Could not retrieve language dictionary from library")


    val weights = FloatArray(dictionary.languageCount)

    for ((word, wordCount) in words) {
        val uses = lookup[word] ?: continue

        // A repeated word counts at most 3 times, so one frequent word cannot dominate.
        uses.apply(weights, Math.min(wordCountCap, wordCount.count))
    }

    var primaryIndex: Int? = null
    var secondaryIndex: Int? = null

    var secondaryWeight = 0.0f
    var primaryWeight = 0.0f
    var total = 0.0f

    // Strict comparisons keep the lower index on ties. E.g. weights [2, 5, 4.5]: primary becomes
    // 1, secondary 0 then 2. The total of 11.5 gives confidences 0.43 and 0.39, and 4.5/5 = 0.9
    // passes the 0.8 test.
    for (i in weights.indices) {
        if (weights[i] > primaryWeight) {
            secondaryWeight = primaryWeight
            secondaryIndex = primaryIndex
            primaryWeight = weights[i]
            primaryIndex = i
        } else if (weights[i] > secondaryWeight) {
            secondaryWeight = weights[i]
            secondaryIndex = i
        }

        total += weights[i]
    }

    var primary: LanguageCandidate? = null
    var secondary: LanguageCandidate? = null

    // When no word matched, every weight stays 0, primaryIndex stays null and both candidates are
    // null.
    if (primaryIndex != null) {
        assert(total > 0.0f)
        primary = LanguageCandidate(primaryIndex, weights[primaryIndex] / total)

        // detect 2nd language only when it's more than 4/5th of the primary one
        if (secondaryIndex != null && weights[secondaryIndex] != 0.0f && weights[secondaryIndex] / weights[primaryIndex] > 0.8) {
            secondary = LanguageCandidate(secondaryIndex, weights[secondaryIndex] / total)
        }
    }

    return LanguageResult(primary, secondary)
}
