/*
 * Base for streaming body encoders. Subclasses supply the content type and how names, values and
 * the trailer are written, while this class owns the byte buffer and a small state machine.
 * writeParameter moves from OPENDED to PARAMETER and back around each pair. finish moves to
 * FINISHED, so a writer produces one body only.
 */
package com.garvivel.webclient.body

import java.io.ByteArrayOutputStream

abstract class BodyWriter {
    abstract val contentType: String

    /**
     * Calling an operation in the wrong state throws IllegalStateException through checkState.
     */
    private var state = State.OPENDED
    /**
     * Only used by finish to tell whether any parameter was written; duplicate names are allowed.
     */
    private val names = HashSet<String>()

    private var buffer = ByteArrayOutputStream()

    protected fun writeUtf8(s: String): BodyWriter {
        val bytes = s.toByteArray(Charsets.UTF_8)
        writeBytes(bytes)
        return this
    }

    /**
     * A character up to 127 is written as a single byte; anything higher throws. The assert only
     * runs when assertions are enabled.
     */
    fun appendAscii(c: Char): BodyWriter {
        if (c <= 127.toChar()) {
            assert(state != State.FINISHED)
            buffer.write(c.code)
        } else
            throw UnsupportedOperationException("append support only ASCII characters")
        return this
    }

    protected fun writeBytes(bs: ByteArray): BodyWriter {
        assert(state != State.FINISHED)
        buffer.write(bs, 0, bs.size)
        return this
    }

    private fun checkState(requiredState: State) {
        if (state != requiredState)
            error("Cannot perform this operation.")
    }

    /**
     * Calls writeName with a null value and last set to false, then writeValue, then reset so
     * subclasses can clear per-parameter state.
     */
    fun writeParameter(name: String, value: String) {
        checkState(State.OPENDED)
        state = State.PARAMETER
        names.add(name)
        writeName(name, null, last = false)
        checkState(State.PARAMETER)
        writeValue(value)
        checkState(State.PARAMETER)
        state = State.OPENDED
        reset()
    }

    /**
     * @return the body if any parameter has been added.
     */
    fun finish(): ByteArray? {
        checkState(State.OPENDED)
        state = State.FINISHED
        if (names.isEmpty())
            return null
        writeTrailer()
        val bytes = buffer.toByteArray()
        buffer.reset()
        return bytes
    }

    /**
     * Called when EVERY parameter has been writed.
     */
    protected abstract fun writeTrailer()

    /**
     * Called to reset every state between parameter eg boundary.
     */
    protected abstract fun reset()

    /**
     * Encode the name of the parameter.
     */
    protected abstract fun writeName(name: String, value: String?, last: Boolean)

    /**
     * @param v a non null String.
     */
    protected open fun writeValue(v: String) {
        writeUtf8(v)
    }

    private enum class State {
        OPENDED, PARAMETER, FINISHED
    }

    companion object {
        /**
         * Bytes 13 and 10 are carriage return and line feed.
         */
        @JvmField
        val CRLF = byteArrayOf(13, 10)
    }
}
