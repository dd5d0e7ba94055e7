/*
 * Writes the profile name of the connection's current app into a message, looked up anew each time
 * it is invoked.
 */
package com.garvivel.admin.request

import com.garvivel.messaging.MessageWriter

class CurrentProfileSender(private val controller: AdminHandler) : (MessageWriter) -> Unit {
	override fun invoke(writer: MessageWriter) {
		val connection = AdminHandler.getConnection(controller)
		val profile = connection.findCurrentApp()
		writer.writeString(profile?.profileName)
	}
}
