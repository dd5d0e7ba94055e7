/*
 * An analysis outcome carrying a message and CategoryScores details; the secondary constructors
 * build those scores from a CategorySet, or from listed categories plus an optional
 * LanguageResult.
 */
package com.garvivel.engine

import com.garvivel.engine.logic.LanguageResult

class BlockResult constructor(
    message: String,
    val details: CategoryScores
) : AnalysisResult(message) {

    constructor(message: String, categories: CategorySet) : this(message, CategoryScores(categories))

    constructor(message: String, languageResult: LanguageResult?, vararg categories: Category) :
            this(message, CategoryScores(CategorySet(*categories), languageResult))

}
