/*
 * Serializes an ActivationInfo into a message in a fixed order (key, origin description, origin
 * count, license, active flag, token), so any reader must consume the fields in exactly that
 * order.
 */
package com.garvivel.admin.request

import com.garvivel.messaging.MessageWriter
import com.garvivel.net.report.model.ActivationInfo
import com.garvivel.net.report.model.license

/**
 * Writes the fields of [info] to a message.
 */
class ActivationInfoWriter(private val info: ActivationInfo) : (MessageWriter) -> Unit {
	override fun invoke(writer: MessageWriter) {
		writer.writeString(info.key)
			.writeString(info.origin.describe(false))
			.writeInt(info.origin.count)
		writer.license(info.license)
		writer.writeBoolean(info.isActive).writeString(info.token)
	}
}
