package com.garvivel.engine.dictionary

import com.garvivel.engine.loading.MatrixUpdate

/**
 * Holding class for language data as loaded from file
 *
 */
class Language(private val code: String, private val label: String, val fileName: String) {
  /**
   * Stays null when the language has no post-analysis file.
   */
  var statistics: EntryMap? = null
  /**
   * Stays null when the language has no analysis file.
   */
  var analyses: Map<String, MatrixUpdate>? = null
  var index: Int = 0
}
