package com.garvivel.engine.dictionary

/**
 * Cipher of a stream, from bits 4-7 of the stream header.
 */
enum class CipherAlgorithm(val code: Int) {
    /**
     * Codes sit in the high nibble: header 0x11 is AES with GZip.
     */
    NONE(0x00), AES(0x10)
}
