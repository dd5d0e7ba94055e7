package com.garvivel.engine.loading

import com.garvivel.engine.dictionary.Language

class LanguageIndexComparator : Comparator<Language> {
    override fun compare(o1: Language, o2: Language): Int {
        // Orders by index only; equal indexes compare as equal.
        return compareValues(o1.index, o2.index)
    }
}
