/*
 * Function object that turns a MessageReader into a Profile via toRemoteCommand.
 */
package com.garvivel.admin.request

import com.garvivel.messaging.MessageReader
import com.garvivel.profiles.Profile
import com.garvivel.net.report.model.toRemoteCommand

object ProfileSpecFunction : (MessageReader) -> Profile {
	override fun invoke(reader: MessageReader) = reader.toRemoteCommand()
}
