package com.garvivel.admin.request

import com.garvivel.desktop.session.PlatformHost
import com.garvivel.messaging.MessageWriter
import com.garvivel.net.report.model.UserGroup
import com.garvivel.net.report.model.group

/**
 * Writes a [UserGroup] made of this host's name and its system users.
 */
class SystemUsersWriter(private val controller: AdminHandler) : (MessageWriter) -> Unit {
	/**
	 * The users are read from the service each time the payload is written.
	 */
	override fun invoke(writer: MessageWriter) {
		// The host name labels the group, and the list comes from the controller's connection.
		writer.group(
			UserGroup(
				PlatformHost.instance.hostName,
				AdminHandler.getConnection(controller).installedApps,
			),
		)
	}
}
