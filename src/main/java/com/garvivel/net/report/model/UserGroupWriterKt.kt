package com.garvivel.net.report.model

import com.garvivel.desktop.admin.BodyWriter

/**
 * Writes the group name followed by its users.
 */
fun BodyWriter.group(content: UserGroup): BodyWriter =
    writeString(content.name).writeList(content.users) { systemUser(it) }
