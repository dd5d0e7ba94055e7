/*
 * Shares msgpack's default unpacker configuration for every MessageReader.
 */
package com.garvivel.messaging

import org.msgpack.core.MessagePack

internal object UnpackerProvider {
    val unpacker: MessagePack.UnpackerConfig = MessagePack.DEFAULT_UNPACKER_CONFIG
}
