package com.garvivel.engine

import com.garvivel.engine.logic.LanguageResult
import java.util.EnumMap

class CategoryScores(
    val categories: CategorySet = CategorySet(),
    private val languageResult: LanguageResult? = null
) {

    /**
     * Keeps magnitudes for every scored category, including ones not added to the set.
     */
    private val scores: EnumMap<Category, Float> = EnumMap<Category, Float>(Category::class.java)

    fun setScore(category: Category, score: Float) {
        // We store the score of the category (whether blocked or not)
        scores[category] = Math.abs(score)

        if (score > 0) {
            categories.add(category)
        }
    }

}
