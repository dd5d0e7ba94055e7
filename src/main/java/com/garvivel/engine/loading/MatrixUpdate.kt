/*
 * A change applied in place to a float matrix, with its deltas multiplied by an integer scale.
 */
package com.garvivel.engine.loading

interface MatrixUpdate {
    fun apply(target: Array<FloatArray>, scale: Int)
}
