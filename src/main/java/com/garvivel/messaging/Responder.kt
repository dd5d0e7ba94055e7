/*
 * Sends replies to one incoming request under the negated request id. The code's ordinal goes in
 * the header shifted left by 8, or the header is 0 for a body without a code.
 */
package com.garvivel.messaging

class Responder<S : Enum<S>>(
    private val connection: MessageConnection,
    private val requestId: Int,
    private val buffered: Boolean
) {

    fun sendBody(writer: ((MessageWriter) -> Unit)?) {
        send(null, writer)
    }

    fun sendText(code: S, string: String?) {
        send(code, { writer -> writer.writeString(string) })
    }

    @JvmOverloads
    fun send(code: S?, writer: ((MessageWriter) -> Unit)? = null, onComplete: (() -> Unit)? = null) {
        assert(code == null || code.ordinal < 16777216)
        connection.send((-requestId), if (code != null) code.ordinal shl 8 else 0, this.buffered, true, writer, onComplete)
    }
}
