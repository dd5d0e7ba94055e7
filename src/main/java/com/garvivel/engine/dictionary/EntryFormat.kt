package com.garvivel.engine.dictionary

import com.garvivel.engine.loading.CategoryListLoader
import com.garvivel.engine.loading.FloatUpdateMapLoader
import com.garvivel.engine.loading.IntUpdateMapLoader
import com.garvivel.engine.loading.MatrixUpdateMapLoader

/**
 * Entry format of a table file (low byte of its format field) and the reader for its records.
 */
enum class EntryFormat(val code: Byte, private val label: String, private val reader: () -> EntryReader<*>) {
    /**
     * Each reader factory makes a new loader on every call.
     */
    CategoryList(1, "category list", ::CategoryListLoader),
    FloatUpdateMap(2, "float update map", ::FloatUpdateMapLoader),
    IntUpdateMap(3, "int update map", ::IntUpdateMapLoader),
    MatrixUpdateMap(4, "matrix update map", ::MatrixUpdateMapLoader);

    fun getLabel(): String = label

    /**
     * The cast is unchecked: T must match what the loader yields, or the error shows up later, at
     * use.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> newReader(): EntryReader<T> = reader() as EntryReader<T>
}
