package com.garvivel.engine.loading

/**
 * Example: delta 2 with scale 3 adds 6.0 at target[row][column].
 */
internal class SingleMatrixAdder(private val row: Int, private val column: Int, private val delta: Int) : MatrixUpdate {
    override fun apply(target: Array<FloatArray>, scale: Int) {
        // Throws if row or column lies outside target.
        target[row][column] += delta.toFloat() * scale.toFloat()
    }
}
