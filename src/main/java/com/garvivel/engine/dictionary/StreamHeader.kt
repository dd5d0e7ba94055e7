/*
 * Decodes a packed int into version, cipher algorithm and compression, falling back to defaults
 * when built without one.
 */
package com.garvivel.engine.dictionary

internal class StreamHeader {

    var version: Byte = 13
        private set
    var algorithm: CipherAlgorithm = CipherAlgorithm.AES
        private set
    var compression: CompressionType = CompressionType.GZip
        private set

    constructor()

    /**
     * Bits 8 to 14 hold the version; the low byte holds the algorithm and compression codes.
     */
    constructor(header: Int) {
        // Get the file version information
        version = ((header shr 8) and 0x7f).toByte()

        // Check for algorithm
        val algo = header and 0xf0
        // The code is compared unshifted, as header and 0xf0; unknown codes throw
        // IllegalArgumentException.
        algorithm = CipherAlgorithm.values().firstOrNull { it.code == algo} ?:
                throw IllegalArgumentException("invalid algorithm value")
        // Check compression
        val compr = header and 0x0f
        compression = CompressionType.values().firstOrNull { it.code == compr} ?:
                throw IllegalArgumentException("invalid compression value")
    }

}
