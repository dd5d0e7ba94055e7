/*
 * Reads msgpack values from a body channel in the same order MessageWriter wrote them. The
 * nullable variants peek at the next format and consume a nil marker instead of a value, matching
 * the nil that the writer emits for nulls.
 */
package com.garvivel.messaging

import org.msgpack.core.MessageFormat
import org.msgpack.core.MessageUnpacker
import java.io.Closeable
import java.io.IOException
import java.nio.channels.ReadableByteChannel
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone

/**
 * Class to simplify (de) serialize data to/from msgPack stream.
 */
class MessageReader(channel: ReadableByteChannel) : Closeable {
    private val unpacker: MessageUnpacker = UnpackerProvider.unpacker.newUnpacker(channel)

    private fun tryReadNil(): Boolean {
        // Peeks without consuming, so a non-nil value is left for the typed read that follows.
        if (unpacker.nextFormat == MessageFormat.NIL) {
            unpacker.unpackNil()
            return true
        } else {
            return false
        }
    }

    fun readBoolean(): Boolean {
        return unpacker.unpackBoolean()
    }

    fun readInt(): Int {
        return unpacker.unpackInt()
    }

    fun readLong(): Long {
        return unpacker.unpackLong()
    }

    /**
     * Fails on a nil marker; values written from a possibly null string should be read with
     * readNullableString.
     */
    fun readString(): String {
        return unpacker.unpackString()
    }

    fun readNullableString(): String? {
        if (tryReadNil()) {
            return null
        } else {
            return readString()
        }
    }

    /**
     * Pairs with writeBytes, which packs nil for a null array.
     */
    fun readBytes(): ByteArray? {
        if (tryReadNil()) {
            return null
        }
        // Reads the binary length, then exactly that many payload bytes. A zero length gives an
        // empty array.
        return unpacker.readPayload(unpacker.unpackBinaryHeader())
    }

    fun readTimeZone(): TimeZone {
        val tz = readString()
        // TimeZone.getTimeZone returns GMT for an id it does not recognise, rather than failing.
        return TimeZone.getTimeZone(tz)
    }

    fun readLocale(): Locale {
        val locale = readString()
        return Locale.forLanguageTag(locale)
    }

    /**
     * Expects the three-int array [year, month, day] that writeLocalDate produces.
     */
    fun readLocalDate(): LocalDate? {
        if (tryReadNil()) {
            return null
        }

        val n = unpacker.unpackArrayHeader()
        if (n != 3) {
            throw IOException("corrupted local date value.")
        }
        val values = IntArray(n) { unpacker.unpackInt() }

        // LocalDate.of throws a DateTimeException for out-of-range values, such as month 13.
        return LocalDate.of(values[0], values[1], values[2])
    }

    fun <T : Enum<T>> readEnum(c: Class<T>): T {
        // The ordinal is mapped back through EnumCodes, which throws IOException for an unknown
        // ordinal.
        return EnumCodes.fromOrdinal(unpacker.unpackInt(), c)
    }

    /**
     * Pairs with writeEnum, which packs nil for a null value.
     */
    fun <T : Enum<T>> readNullableEnum(c: Class<T>): T? {
        return if (tryReadNil()) null else readEnum(c)
    }

    override fun close() {
        unpacker.close()
    }

    /**
     * Reads an array header of n, then calls block n times, and block must read exactly one
     * element each time. A nil list marker is not accepted here.
     */
    fun <T> readList(block: (MessageReader) -> T): List<T> {
        val n = unpacker.unpackArrayHeader()
        return ArrayList<T>().apply ArrayList@{
            for (i in 0 until n) {
                add(block(this@MessageReader))
            }
        }
    }
}
