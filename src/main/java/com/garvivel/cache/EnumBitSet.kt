package com.garvivel.cache

/**
 * Set of enum values held in an int bitmask, one bit by ordinal (bit = 1 shl ordinal).
 */
open class EnumBitSet<E : Enum<E>>(type: Class<E>, private var bits: Int) {

    constructor(type: Class<E>) : this(type, 0)

    fun add(e: E) {
        // Only ordinals 0 to 31 fit: shl on Int takes the shift mod 32, so ordinal 32 would reuse
        // bit 0.
        bits = bits or (1 shl e.ordinal)
    }

    operator fun contains(e: E): Boolean = bits and (1 shl e.ordinal) != 0

    /**
     * True when the two sets share at least one value.
     */
    fun contains(set: EnumBitSet<E>): Boolean = matches(set.bits)

    fun union(set: EnumBitSet<E>) {
        bits = bits or set.bits
    }

    fun isEmpty(): Boolean = bits == 0

    fun getFlags(): Int = bits

    fun matches(flags: Int): Boolean = bits and flags != 0

    /**
     * True when any value is set.
     */
    fun matches(): Boolean = bits != 0
}
