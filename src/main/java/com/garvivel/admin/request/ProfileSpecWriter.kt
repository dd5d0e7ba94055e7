package com.garvivel.admin.request

import com.garvivel.messaging.MessageWriter
import com.garvivel.net.report.model.ActivationInfo
import com.garvivel.net.report.model.license

/**
 * Writes the fields of [spec] to a message.
 */
class ProfileSpecWriter(private val spec: ActivationInfo) : (MessageWriter) -> Unit {
	override fun invoke(writer: MessageWriter) {
		// Field order must match what the reader of this message expects: key, origin format,
		// origin value, license, active flag, token.
		writer.writeString(spec.key)
			.writeString(spec.origin.describe(false))
			.writeInt(spec.origin.count)
		writer.license(spec.license)
		writer.writeBoolean(spec.isActive).writeString(spec.token)
	}
}
