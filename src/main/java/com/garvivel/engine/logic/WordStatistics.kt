/*
 * Holds the totals from TextAnalyzer.buildStats and one four-slot signal vector per category,
 * indexed by category ordinal. toString prints the counts and each vector labeled with its
 * category name. It throws NullPointerException if an index has no category.
 */
package com.garvivel.engine.logic

import com.garvivel.engine.CategoryLookup

class WordStatistics(@JvmField val wordCount: Int, @JvmField val uniqueWordCount: Int, @JvmField val categoryVectors: Array<FloatArray>) {

    override fun toString() = buildString {
        append("\t- Words: ").append(wordCount).append("\n\t- Unique Words: ").append(uniqueWordCount)

        for (j in categoryVectors.indices) {
            val vector = categoryVectors[j]

            append("\n\t- ").append(CategoryLookup.fromOrdinal(j)!!.name).append(": ")

            for (k in vector.indices) {
                if (k > 0) append(", ")
                append(vector[k])
            }
        }

        append("\n")
    }
}
