package com.garvivel.engine.dictionary

import com.garvivel.cache.ByteSearch
import com.garvivel.engine.dictionary.ReaderLogHolder.log
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

class ArffReader constructor(private val wrapper: (InputStream, CipherAlgorithm, Int) -> InputStream) {

    /**
     * Read a dictionary file
     */
    fun <T> readTable(`in`: InputStream): T {
        // Check the signature
        var signature = ByteSearch.readInt(`in`)
        // The first four bytes must match the dictionary signature exactly.
        if (signature != 1094993478)
            throw IOException("Invalid file format")

        // Get the file version information
        var version = ByteSearch.readInt(`in`)
        // Only version 2 is accepted, so the version checks below always take their first branch.
        if (version != 2)
            throw IOException("Unhandled version $version")

        // Get the date of file creation
        val timestamp = ByteSearch.readInt(`in`).toLong() +
                if (version > 0) 978307200L else 0L

        // Get the stream information header
        val header = StreamHeader(ByteSearch.readInt(`in`))

        // Get the flags and type of entry
        val flags = ByteSearch.readUnsignedShort(`in`)

        // Only the low byte of this field selects the entry format.
        val value = ByteSearch.readUnsignedShort(`in`).toByte()

        val size = if (version > 0) ByteSearch.readInt(`in`) else 0

        val entryType = EntryFormat.values().firstOrNull { form -> form.code == value } ?:
                throw IOException("unsupported entry format: $value")

        log.debug("Kind: {}, {}",
            entryType.getLabel(),
            Date(TimeUnit.SECONDS.toMillis(timestamp)))
        val pstrm = DataInputStream(
            applyDecoders(`in`, header))

        // Determine string encoding
        val strset = if ((flags and 0x100) != 0) StandardCharsets.UTF_16BE else
                StandardCharsets.UTF_8

        // Record strings longer than 512 bytes would overflow this buffer.
        val buffer = ByteArray(512)
        val entryReader = entryType.newReader<T>()
        entryReader.begin(size)
        // A zero or negative length ends the record list.
        var len: Int = pstrm.readShort().toInt()

        while (len > 0) {

            pstrm.readFully(buffer, 0, len)
            // Each record is its string, a short hit count, then any extra data the reader
            // consumes.
            entryReader.readRecord(String(buffer, 0, len, strset), pstrm.readShort().toInt(), pstrm)

            // Read the next record length
            len = pstrm.readShort().toInt()
        }

        return entryReader.finish()
    }

    /**
     * Reads and unwraps the stream if needed.
     */
    fun unwrapStream(`in`: InputStream): InputStream {
        // Check the signature
        val signature = ByteSearch.readInt(`in`)
        // Wrapped block files use a different signature from dictionary tables.
        if (signature != 1095910982)
            throw IOException("Invalid file format")

        // Get the version of the block file
        val version = ByteSearch.readInt(`in`)
        // Only version 1 is accepted.
        if (version != 1) throw IOException("Unsupported file version $version")
        log.debug("Wrap ARFF Stream (v{})", version)

        // Get the stream information header
        val header = StreamHeader(ByteSearch.readInt(`in`))

        return applyDecoders(`in`, header)
    }

    /**
     * Apply chain of stream wrapper.
     *
     * @param `is` the stream to wrap.
     * @param header the header defining encryption information.
     * @return the wrapped stream.
     */
    private fun applyDecoders(`is`: InputStream, header: StreamHeader): InputStream {
        var pstrm: InputStream = `is`
        when (header.algorithm) {
            CipherAlgorithm.AES -> {
                // Decryption must run before decompression because the compressed data is what was
                // encrypted.
                pstrm = wrapper(pstrm, header.algorithm, header.version.toInt())
            }
            else -> {
            }
        }

        when (header.compression) {
            CompressionType.GZip -> {
                pstrm = GZIPInputStream(pstrm)
            }
            else -> {
            }
        }

        // Always buffered, so callers never read the cipher or gzip stream byte by byte.
        return BufferedInputStream(pstrm)
    }

}
