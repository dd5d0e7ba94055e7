/*
 * Writes a UserGroup as its name, followed by each user through systemUser.
 */
package com.garvivel.net.report.model

import com.garvivel.messaging.MessageWriter

fun MessageWriter.group(content: UserGroup): MessageWriter =
    writeString(content.name).writeList(content.users) { writer, user -> writer.systemUser(user) }
