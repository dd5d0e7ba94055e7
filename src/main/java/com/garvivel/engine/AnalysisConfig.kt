package com.garvivel.engine

import com.garvivel.engine.dictionary.Dictionary

/**
 * Pairs the word dictionary with the category set that decides what analysis may block.
 */
class AnalysisConfig
    constructor(val wordFilter: Dictionary, private val categories: CategorySet) {

    // The same threshold applies both to parsed words and to recognized unique words.
    val minWords = 4

    /**
     * Identifies whether or not the given category is present on this category set.
     */
    fun hasCategory(category: Category): Boolean = categories.contains(category)

    /**
     * Determines whether or not this category set contains the given category set.
     */
    fun matchesCategories(set: CategorySet): Boolean {
        return categories.contains(set)
    }

}
