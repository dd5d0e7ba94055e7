package com.garvivel.quota.cache

import java.nio.ByteBuffer
import java.util.BitSet

/**
 * A BitSet whose factories and clone keep this type.
 */
class CompactBitSet(nbits: Int) : BitSet(nbits) {

    companion object {
        /**
         * Bytes in BitSet.toByteArray order.
         */
        @JvmStatic
        fun fromBytes(bytes: ByteArray): CompactBitSet {
            // Sized at 8 bits per byte; for example, 3 bytes give room for 24 bits.
            val result = CompactBitSet(bytes.size * 8)
            result.or(BitSet.valueOf(bytes))
            return result
        }

        /**
         * Reads the rest of the buffer, which the slot bytes end.
         */
        @JvmStatic
        fun fromBuffer(buffer: ByteBuffer): CompactBitSet {
            val bytes = ByteArray(buffer.remaining())
            // Moves the buffer's position to its limit, so nothing is left to read.
            buffer.get(bytes)
            return fromBytes(bytes)
        }
    }
}
