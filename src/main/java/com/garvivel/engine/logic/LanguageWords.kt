/*
 * Gathers the union of categories that the primary language's statistics attach to any word of the
 * text. Language index 0 is used when no primary language was found, and missing statistics give
 * an empty set.
 */
package com.garvivel.engine.logic

import com.garvivel.engine.CategorySet
import com.garvivel.engine.dictionary.Dictionary
import com.garvivel.engine.dictionary.WordContainer

fun collectLanguageWords(words: WordContainer, language: LanguageResult, dictionary: Dictionary): CategorySet {
    val statistics = dictionary.getStatistics(language.primary?.index ?: 0)
    val result = CategorySet()

    if (statistics != null) {
        for (word in words.getWords()) {
            val categories = statistics.getEntry(word)

            if (categories != null) {
                result.union(categories)
            }
        }
    }

    return result
}
