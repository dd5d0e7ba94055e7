/*
 * Keeps packet options as bits of one Int: 1 final, 2 one-way, 4 buffered; each setter ORs its bit
 * in or masks it out with the inverted bit.
 */
package com.garvivel.messaging

class PacketFlags(private var flags: Int) {

    constructor() : this(0)

    init {
        assert(flags in 0..255) { "unsupported flags value" }
    }

    private fun hasFlag(flag: Int) = ((flags and flag) != 0)

    private fun setFlag(flag: Int, value: Boolean) {
        flags = if (value)
            flags or flag
        else
            flags and flag.inv()
    }

    val isFinal: Boolean
        get() = hasFlag(1)

    fun setFinal(value: Boolean) = setFlag(1, value)

    val isOneWay: Boolean
        get() = hasFlag(2)

    fun setOneWay(value: Boolean) = setFlag(2, value)

    val isBuffered: Boolean
        get() = hasFlag(4)

    fun setBuffered(value: Boolean) = setFlag(4, value)

    fun getFlags() = flags
}
