/*
 * Encodes enum values as their ordinal and decodes them by scanning the constants, so reordering
 * the constants changes the encoded values.
 */
package com.garvivel.messaging

import java.io.IOException

object EnumCodes {
    @JvmStatic
    fun toOrdinal(value: Enum<*>): Int {
        return value.ordinal
    }

    @JvmStatic
    fun <R : Enum<R>> fromOrdinal(ordinal: Int, type: Class<R>): R {
        // An ordinal that matches no constant is reported as an IOException, the same as a corrupt
        // frame.
        return type.enumConstants.find { it.ordinal == ordinal }
                ?: throw IOException("invalid protocol header field")
    }
}
