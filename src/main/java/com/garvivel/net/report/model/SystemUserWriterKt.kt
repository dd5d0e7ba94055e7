/*
 * Reads and writes a SystemUser as name, then alias; reading accepts a null alias through
 * readNullableString.
 */
package com.garvivel.net.report.model

import com.garvivel.messaging.MessageWriter
import com.garvivel.messaging.MessageReader

fun MessageReader.systemUser() : SystemUser = SystemUser(readString(), readNullableString())
fun MessageWriter.systemUser(account: SystemUser) : MessageWriter = writeString(account.name).writeString(account.alias)
