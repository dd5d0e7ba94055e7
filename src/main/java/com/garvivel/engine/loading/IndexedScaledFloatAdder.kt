/*
 * Applies parallel index and delta arrays to a float array in place; for example, delta 0.25 with
 * scale 2 adds 0.5.
 */
package com.garvivel.engine.loading

internal class IndexedScaledFloatAdder(private val indices: IntArray, private val deltas: FloatArray) : FloatArrayUpdate {
    override fun apply(target: FloatArray, scale: Int) {
        val length = indices.size
        for (i in 0 until length) {
            target[indices[i]] += deltas[i] * scale.toFloat()
        }
    }
}
