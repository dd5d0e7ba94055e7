/*
 * Writes msgpack values to a channel through one packer, and every method returns the writer so
 * calls can be chained. Nullable inputs become a nil marker, which the matching MessageReader
 * methods recognise. The packer buffers output, so bytes reach the channel only when it flushes,
 * for example on close.
 */
package com.garvivel.messaging

import org.msgpack.core.MessagePacker
import java.io.Closeable
import java.nio.channels.WritableByteChannel
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone

class MessageWriter(channel: WritableByteChannel) : Closeable {
    /**
     * The packer keeps its own buffer, so the writer must be closed for the last bytes to reach
     * the channel.
     */
    private val packer: MessagePacker = PackerProvider.packer.newPacker(channel)

    fun writeNil(): MessageWriter {
        packer.packNil()
        return this
    }

    fun writeBoolean(bool : Boolean): MessageWriter {
        packer.packBoolean(bool)
        return this
    }

    fun writeInt(int: Int): MessageWriter {
        packer.packInt(int)
        return this
    }

    fun writeLong(long: Long): MessageWriter {
        packer.packLong(long)
        return this
    }

    /**
     * Packs nil for null, so the reader needs readNullableString.
     */
    fun writeString(string: String?): MessageWriter {
        if (string == null) {
            packer.packNil()
        } else {
            packer.packString(string)
        }
        return this
    }

    override fun close() {
        packer.close()
    }

    fun writeTimeZone(timeZone: TimeZone?): MessageWriter {
        if (timeZone == null) {
            packer.packNil()
        } else {
            // The zone id string is what readTimeZone passes back to TimeZone.getTimeZone.
            packer.packString(timeZone.id)
        }
        return this
    }

    fun writeLocalDate(date: LocalDate?): MessageWriter {
        if (date == null) {
            packer.packNil()
        } else {
            // The date becomes a 3-element array of year, month 1 to 12 and day, the layout
            // readLocalDate checks.
            val values = intArrayOf(date.year, date.monthValue, date.dayOfMonth)
            packer.packArrayHeader(values.size)
            for (value in values) {
                packer.packInt(value)
            }
        }
        return this
    }


    fun writeLocale(locale: Locale?): MessageWriter {
        if (locale == null) {
            packer.packNil()
        } else {
            // Language tags such as en-US round-trip through Locale.forLanguageTag in readLocale.
            writeString(locale.toLanguageTag())
        }
        return this
    }

    fun writeBytes(bytes: ByteArray?): MessageWriter {
        if (bytes == null) {
            packer.packNil()
        } else {
            packer.packBinaryHeader(bytes.size)
            // An empty array is sent as a zero-length header with no payload.
            if (bytes.isNotEmpty()) {
                packer.writePayload(bytes, 0, bytes.size)
            }
        }
        return this
    }

    fun <T> writeList(collection: Collection<T>?, block: (writer: MessageWriter,  item: T) -> MessageWriter): MessageWriter {
        if (collection == null) {
            packer.packNil()
        } else {
            // The header count comes from collection.size, so block must write exactly one value
            // per item for readList to stay aligned.
            packer.packArrayHeader(collection.size)
            for (item in collection) {
                block(this, item)
            }
        }
        return this
    }

    fun <T : Enum<T>> writeEnum(enum: T?) :  MessageWriter{
        if (enum==null){
            packer.packNil()
        }
        else{
            // The ordinal is written, so reading it needs the same constant order on both ends.
            packer.packInt(EnumCodes.toOrdinal(enum))
        }
        return this
    }
}
