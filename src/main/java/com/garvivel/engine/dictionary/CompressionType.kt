package com.garvivel.engine.dictionary

/**
 * Compression of a stream, from bits 0-3 of the stream header.
 */
enum class CompressionType(val code: Int) {
    /**
     * Codes sit in the low nibble: header 0x10 is AES with no compression.
     */
    NONE(0), GZip(1)
}
