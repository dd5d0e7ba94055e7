/*
 * Stores slot flags in a CompactBitSet that can be cloned, read from bytes or a buffer, and
 * written back with toByteArray. Equality and hashing depend on the bits alone. Iterating turns
 * each run of set bits into a WeekInterval.
 */
package com.garvivel.quota.schedule

import com.garvivel.quota.cache.CompactBitSet
import java.nio.ByteBuffer

open class TimeSlots : Iterable<WeekInterval>
{
    @JvmField
    val slots: CompactBitSet

    constructor(other: TimeSlots) {
        slots = try {
            // A clone failure is turned into an InternalError rather than surfaced as a checked
            // exception.
            other.slots.clone() as CompactBitSet
        } catch (e: CloneNotSupportedException) {
            throw InternalError("BitSet is supposed to be clonable")
        }
    }

    private constructor(bitSet: ByteArray?) {
        if (bitSet != null) {
            slots = CompactBitSet.fromBytes(bitSet)
        } else {
            // Without input a fresh CompactBitSet(168) is used; the no-argument constructor takes
            // this path, and so does DEFAULT.
            slots = CompactBitSet(168)
        }
    }

    constructor(buffer: ByteBuffer?) {
        if (buffer != null) {
            slots = CompactBitSet.fromBuffer(buffer)
        } else {
            slots = CompactBitSet(168)
        }
    }

    constructor() : this(null as ByteArray?) {}

    override fun hashCode(): Int {
        return slots.hashCode()
    }

    /**
     * Any TimeSlots subclass, DefaultTimeSlots included, equals a plain TimeSlots with the same
     * bits.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is TimeSlots) {
            false
        } else {
            other.slots == slots
        }
    }

    override fun toString(): String {
        val builder = StringBuilder("TimeSlots : {\n")
        for (interval in this) {
            builder.append(interval).append("\n")
        }
        builder.append("}\n")
        return builder.toString()
    }

    fun toByteArray(): ByteArray {
        return slots.toByteArray()
    }

    override fun iterator(): MutableIterator<WeekInterval> {
        return TimeSlotIterator(this)
    }

    companion object {
        @JvmField
        val DEFAULT = TimeSlots()
    }
}
