/*
 * Top language and an optional close runner-up from detectLanguage; either may be null.
 */
package com.garvivel.engine.logic

class LanguageResult(@JvmField val primary: LanguageCandidate?, @JvmField val secondary: LanguageCandidate?) {
    override fun toString(): String {
        return "LanguageResult information:\n\t- ${primary}\n\t- ${secondary}"
    }
}
