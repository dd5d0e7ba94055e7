package com.garvivel.engine.logic

/**
 * How TextAnalyzer weighs the four signal columns of a category.
 */
enum class ScoringMode {
    Simple, Sensibility, Links
}
