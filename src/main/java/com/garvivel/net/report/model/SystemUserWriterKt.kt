package com.garvivel.net.report.model

import com.garvivel.desktop.admin.BodyWriter
import com.garvivel.messaging.MessageReader

/**
 * Alias is read as nullable to match the optional alias written.
 */
fun MessageReader.systemUser() : SystemUser = SystemUser(readString(), readNullableString())
fun BodyWriter.systemUser(account: SystemUser) : BodyWriter = writeString(account.name).writeString(account.alias)
