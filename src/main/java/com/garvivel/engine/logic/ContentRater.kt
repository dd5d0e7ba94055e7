/*
 * Scores the words of a container against the dictionary's post rules, each rule adding to a
 * shared per-category counter array, and returns the categories whose count reaches the threshold,
 * or null when there are no post rules or none qualifies.
 */
package com.garvivel.engine.logic

import com.garvivel.engine.Category
import com.garvivel.engine.CategorySet
import com.garvivel.engine.dictionary.Dictionary
import com.garvivel.engine.dictionary.WordContainer

object ContentRater {

    fun computeCategories(
        container: WordContainer,
        dictionary: Dictionary,
        rawThreshold: Int = 4
    ): CategorySet? {

        val postRules = dictionary.postRules ?: return null

        val counter = IntArray(Category.COUNT)

        // Apply post rules
        for (word in container.getWords()) {
            val entry = postRules[word]
            entry?.apply(counter)
        }
		
        val categories = CategorySet()
        for (category in Category.entries)
            // With the default threshold of 4, a count of 4 qualifies and a count of 3 does not.
            if (counter[category.ordinal] >= rawThreshold)
                categories.add(category)

		
        return if (categories.isEmpty()) null else categories
    }

}
