package com.garvivel.core.io

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Checks the check byte that leads a decrypted stream against the expected one before any data
 * is read, so a wrong password fails with an IOException instead of yielding garbage.
 */
class ChecksumInputStream(`in`: InputStream, private val checksum: Byte) : FilterInputStream(`in`) {

    private var checked = false

    private fun check() {
        if (checked) return
        // Set before reading, so a failed check is not repeated; later reads go straight through.
        checked = true
        val b = super.read()
        // An empty stream fails too, since -1 means there is no check byte.
        if (b < 0 || b.toByte() != checksum)
            throw IOException("Checksum mismatch")
    }

    override fun read(): Int {
        check()
        return super.read()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        check()
        return super.read(b, off, len)
    }

    override fun skip(n: Long): Long {
        check()
        return super.skip(n)
    }
}
