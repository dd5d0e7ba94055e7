/*
 * Writes a License's five fields to a MessageWriter in declaration order and returns the writer
 * for chaining.
 */
package com.garvivel.net.report.model

import com.garvivel.messaging.MessageWriter

fun MessageWriter.license(license: License) : MessageWriter =
    writeEnum(license.type)
        .writeString(license.email)
        .writeBoolean(license.isExpired)
        .writeLong(license.expiration)
        .writeBoolean(license.isRegulatory)
