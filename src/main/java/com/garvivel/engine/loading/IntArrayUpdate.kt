/*
 * A change applied in place to an int array; unlike the float variant, it takes no scale.
 */
package com.garvivel.engine.loading

interface IntArrayUpdate {
    fun apply(target: IntArray)
}
