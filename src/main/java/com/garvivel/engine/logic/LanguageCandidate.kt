/*
 * Language index with its share of the total detection weight.
 */
package com.garvivel.engine.logic

class LanguageCandidate(@JvmField val index: Int, @JvmField val confidence: Float) {
    override fun toString(): String {
        return "index: $index / confidence: $confidence"
    }
}
