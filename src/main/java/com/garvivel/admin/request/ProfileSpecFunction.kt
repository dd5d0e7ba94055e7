package com.garvivel.admin.request

import com.garvivel.messaging.MessageReader
import com.garvivel.desktop.messaging.model.ProfileSpec
import com.garvivel.desktop.messaging.model.profileSpec

object ProfileSpecFunction : (MessageReader) -> ProfileSpec {
	/**
	 * Reads the fields in the order the profileSpec extension defines.
	 */
	override fun invoke(reader: MessageReader) = reader.profileSpec()
}
