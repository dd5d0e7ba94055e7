/*
 * Decodes bytes to a string, returning null on malformed or unmappable input instead of throwing,
 * and checks whether two bytes form a zlib stream header.
 */
package com.garvivel.engine.logic

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.MalformedInputException
import java.nio.charset.UnmappableCharacterException

@Throws(CharacterCodingException::class)
private fun decodeBytes(bytes: ByteArray, charset: Charset): String? {
    val decoder = charset.newDecoder()

    // REPORT turns bad byte sequences into MalformedInputException. That exception becomes a null
    // result below, so no replacement characters appear.
    decoder.onMalformedInput(CodingErrorAction.REPORT)

    try {
        val decoded = decoder.decode(ByteBuffer.wrap(bytes))

        return decoded.toString()
    } catch (ignored: MalformedInputException) {
    } catch (ignored: UnmappableCharacterException) {
    }

    return null
}

@Throws(CharacterCodingException::class)
internal fun decodeText(bytes: ByteArray, charset: Charset) = decodeBytes(bytes, charset)

/**
 * Header is the first two bytes read big-endian. E.g. 0x789C is 30876 = 31 × 996 and has all
 * 0x7800 bits set, so it passes.
 */
internal fun isZlibHeader(header: Int) = (header % 31) == 0 && (header and 0x7800) == 0x7800
