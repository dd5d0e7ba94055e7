/*
 * Holds one queued write: header buffer, optional body writer, flags and completion callback.
 */
package com.garvivel.messaging

import java.nio.ByteBuffer

internal class WriteRequest(
    val buffer: ByteBuffer?,
    val action: ((MessageWriter) -> Unit)?,
    val flags: PacketFlags?,
    val onComplete: (() -> Unit)?
)
