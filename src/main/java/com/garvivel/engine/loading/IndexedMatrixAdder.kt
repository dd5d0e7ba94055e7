/*
 * Adds each scaled delta to the cell given by the matching row and column; for example, delta 0.5
 * with scale 4 adds 2.0.
 */
package com.garvivel.engine.loading

internal class IndexedMatrixAdder(
    private val rows: IntArray,
    private val columns: IntArray,
    private val deltas: FloatArray
) : MatrixUpdate {
    override fun apply(target: Array<FloatArray>, scale: Int) {
        val length = rows.size
        for (i in 0 until length) {
            target[rows[i]][columns[i]] += deltas[i] * scale.toFloat()
        }
    }
}
