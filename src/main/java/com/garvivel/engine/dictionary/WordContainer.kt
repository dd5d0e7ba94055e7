package com.garvivel.engine.dictionary

import java.util.Locale

/**
 * Generic helper for working with words.
 *
 * This allows simple count of word frequency.
 *
 * Note that words are case insensitive and stored as lowercase strings.
 *
 */
class WordContainer : Iterable<Map.Entry<String, WordCount>> {

    /**
     * Map of words -> word counts
     */
    private val counts = HashMap<String, WordCount>()

    /**
     * Return the set of previously found words
     *
     * @return set of words.
     */
    fun getWords(): Set<String> {
        // This is the live key view of the map, so later additions show up in it.
        return counts.keys
    }

    override fun toString(): String {
        return super.toString() + " { " + counts.size + " words }"
    }

    override fun iterator(): Iterator<Map.Entry<String, WordCount>> {
        return counts.entries.iterator()
    }

    /**
     * Return the number of different words in this container
     */
    fun size(): Int {
        return counts.size
    }

    /**
     * Add all words from provided text to this container
     *
     * @param text        the text to add
     * @param blacklist   an optional black listing set for removing common words
     * from the container
     * @param minWordSize only words longer than this are stored into map
     */
    @JvmOverloads
    fun addWords(text: String?, blacklist: Set<String>? = null, minWordSize: Int = 0) {
        // Null text adds nothing.
        if (text !== null) {
            // Iterates the word list to make sure everything is counted
            val wordIterator = WordIterator(text)
            while (wordIterator.hasNext()) {
                val word = wordIterator.nextWord()
                // Lowercase the string to avoid word case problems
                val lowerWord = word.lowercase(Locale.ROOT)
                // Accept words long enough and not black listed
                if (lowerWord.length > minWordSize && (blacklist === null || !blacklist.contains(lowerWord)))
                    addCount(lowerWord, 1, WordAddMode.Add)
            }
        }
    }

    private fun addCount(word: String, count: Int, addMode: WordAddMode): Int {
        // Zero or negative counts are rejected before the map is touched.
        require(count > 0) { "count must be a positive integer" }
        var newCount = count
        val wordCount = counts[word]
        if (wordCount != null)
            // Only applies to words already present; a new word is stored with the given count in
            // every mode.
            when (addMode) {
                // Add returns the summed total, e.g. existing 4 plus 1 returns 5.
                WordAddMode.Add -> return wordCount.addCount(count)
                WordAddMode.Replace -> wordCount.count = count
                // Ignore leaves the stored count and returns it instead of the given one.
                WordAddMode.Ignore -> newCount = wordCount.count
                WordAddMode.ThrowsException -> throw IllegalArgumentException("word '" + word + "' already present in this container")
                else -> throw IllegalArgumentException("Hint not supported for this operation: $addMode")
            }
        else
            counts[word] = WordCount(count)
        return newCount
    }
}
