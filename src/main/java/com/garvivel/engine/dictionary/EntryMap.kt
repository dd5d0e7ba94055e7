package com.garvivel.engine.dictionary

import com.garvivel.engine.Category
import com.garvivel.engine.CategorySet

/**
 * Map holding statistics side of a dictionary.
 *
 *
 * An entry is a word mapped to a set of categories
 */
class EntryMap @JvmOverloads constructor(initialCapacity: Int = 0) {

  /**
   * Map of word entries
   */
  private val entries = HashMap<String, CategorySet>(initialCapacity)

  /**
   * Add an entry to this map
   *
   * @param word
   * The word to add
   * @param category
   * The category to add
   */
  fun add(word: String, category: Category) {
    // Creates the set on first sight of a word, so a word maps to one set that collects every
    // category added for it.
    var set: CategorySet? = entries.get(word)
    if (set === null) {
      set = CategorySet()
      entries.put(word, set)
    }
    set.add(category)
  }

  /**
   * Return the category set of specified word if any
   *
   * @param word
   * The word to look for
   * @return The category set for this word or null if not in Dictionary
   */
  fun getEntry(word: String): CategorySet? {
    // Null means the word was never added; a known word always has a non-empty set.
    return entries.get(word)
  }

}
