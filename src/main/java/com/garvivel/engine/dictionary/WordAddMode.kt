package com.garvivel.engine.dictionary

/**
 * What adding a word already present in a WordContainer does.
 */
enum class WordAddMode {
    Add, Replace, Ignore, ThrowsException
}
