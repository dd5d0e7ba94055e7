/*
 * Holds a set of XolFlag values as bits, built empty, from a raw bit mask, or from listed flags.
 */
package com.garvivel.xol

import com.garvivel.cache.EnumBitSet

class OptionSet : EnumBitSet<XolFlag> {
    constructor() : super(XolFlag::class.java)

    constructor(bits: Int) : super(XolFlag::class.java, bits)

    constructor(vararg xolFlags: XolFlag) : super(XolFlag::class.java) {
        for (flag in xolFlags) {
            add(flag)
        }
    }
}
