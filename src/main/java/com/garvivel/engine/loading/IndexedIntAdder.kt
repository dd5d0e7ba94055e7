/*
 * Applies parallel index and delta arrays to an int array in place, so a repeated index
 * accumulates both deltas.
 */
package com.garvivel.engine.loading

internal class IndexedIntAdder(private val indices: IntArray, private val deltas: IntArray) : IntArrayUpdate {
    override fun apply(target: IntArray) {
        val length = indices.size
        for (i in 0 until length) {
            target[indices[i]] += deltas[i]
        }
    }
}
