/*
 * Maps any Int into 0..255 by its remainder mod 256, so -8 becomes 248.
 */
package com.garvivel.stream

class ByteMath {

    fun toUnsigned(b: Int): Int {
        var result = b % 256
        if (result < 0) {
            result += 256
        }
        return result
    }

}
