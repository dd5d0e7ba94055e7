/*
 * A change applied in place to a float array, with its deltas multiplied by an integer scale.
 */
package com.garvivel.engine.loading

interface FloatArrayUpdate {
    fun apply(target: FloatArray, scale: Int)
}
