package com.garvivel.cache

import com.google.common.io.ByteStreams
import com.google.common.io.CharStreams
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.nio.charset.Charset

/**
 * Byte and stream helpers: big-endian reads, whole-stream reads and copies, and a byte pattern
 * search. With close set, the input is closed once it has been read, even on failure.
 */
object ByteSearch {

    /**
     * The DataInputStream wrapper does not buffer, so only the four bytes read are consumed; fewer
     * left gives EOFException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readInt(`in`: InputStream): Int = DataInputStream(`in`).readInt()

    @JvmStatic
    @Throws(IOException::class)
    fun readUnsignedShort(`in`: InputStream): Int = DataInputStream(`in`).readUnsignedShort()

    /**
     * First index i in [from, from + len) where pattern starts and fits in data, or -1.
     */
    @JvmStatic
    fun indexOf(data: ByteArray, pattern: ByteArray, from: Int, len: Int): Int {
        // Example: data 10, pattern 3, from 2, len 100 gives end = min(102, 8) = 8, so i runs from
        // 2 to 7. Long arithmetic keeps from + len from overflowing.
        val end = minOf(from.toLong() + len, (data.size - pattern.size + 1).toLong()).toInt()
        // A negative from starts at 0; an empty pattern matches at the first index in range.
        outer@ for (i in maxOf(from, 0) until end) {
            for (j in pattern.indices) {
                if (data[i + j] != pattern[j]) continue@outer
            }
            return i
        }
        return -1
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copy(`in`: InputStream, out: OutputStream, close: Boolean): Long =
        closing(`in`, close) { ByteStreams.copy(`in`, out) }

    @JvmStatic
    @Throws(IOException::class)
    fun readBytes(`in`: InputStream, close: Boolean): ByteArray =
        closing(`in`, close) { ByteStreams.toByteArray(`in`) }

    @JvmStatic
    @Throws(IOException::class)
    fun readText(`in`: InputStream, charset: Charset, close: Boolean): String =
        readText(`in`.reader(charset), close)

    @JvmStatic
    @Throws(IOException::class)
    fun readText(reader: Reader, close: Boolean): String =
        closing(reader, close) { CharStreams.toString(reader) }

    private inline fun <T> closing(closeable: AutoCloseable, close: Boolean, block: () -> T): T =
        if (close) closeable.use { block() } else block()
}
