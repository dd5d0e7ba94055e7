/*
 * Shares msgpack's default packer configuration for every MessageWriter.
 */
package com.garvivel.messaging

import org.msgpack.core.MessagePack

internal object PackerProvider {
    val packer: MessagePack.PackerConfig = MessagePack.DEFAULT_PACKER_CONFIG
}
