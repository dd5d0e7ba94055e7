/*
 * Holds one index and delta pair and adds the delta to that int element in place.
 */
package com.garvivel.engine.loading

internal class SingleIntAdder(private val index: Int, private val delta: Int) : IntArrayUpdate {
    override fun apply(target: IntArray) {
        target[index] += delta
    }
}
