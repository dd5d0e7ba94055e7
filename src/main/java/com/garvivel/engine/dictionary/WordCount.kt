package com.garvivel.engine.dictionary

/**
 * A word count holder.
 *
 */
class WordCount(var count: Int) : Comparable<WordCount> {

    /**
     * Add given counter to this count
     *
     * @param count
     * to add to count
     * @return
     * new current count
     */
    fun addCount(count: Int): Int {
        // Returns the total after adding, e.g. count 3 plus 2 returns 5.
        this.count += count
        return this.count
    }

    override fun toString(): String {
        return count.toString()
    }

    override fun compareTo(other: WordCount): Int {
        // Reversed order sorts higher counts first, e.g. 5 before 2; subtraction can overflow for
        // counts far apart in sign.
        return other.count - this.count
    }
}
