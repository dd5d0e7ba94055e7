/*
 * Adds one scaled delta to a single float element; for example, delta 1.5 with scale 2 adds 3.0.
 */
package com.garvivel.engine.loading

internal class SingleScaledFloatAdder(private val index: Int, private val delta: Float) : FloatArrayUpdate {
    override fun apply(target: FloatArray, scale: Int) {
        target[index] += delta * scale.toFloat()
    }
}
