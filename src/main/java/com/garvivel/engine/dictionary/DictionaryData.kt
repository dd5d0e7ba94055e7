/*
 * Holds the results of one background load: the language array, per-language info table and
 * optional post rules.
 */
package com.garvivel.engine.dictionary

import com.garvivel.engine.loading.FloatArrayUpdate
import com.garvivel.engine.loading.IntArrayUpdate

/**
 * Container class for dictionary data
 *
 */
internal class DictionaryData {
  var languages: Array<Language>? = null
  var languageInfos: Map<String, FloatArrayUpdate>? = null
  var postRules: Map<String, IntArrayUpdate>? = null
}
