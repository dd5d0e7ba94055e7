package com.garvivel.net.report.model

import com.garvivel.desktop.admin.BodyWriter

/**
 * Field order is the wire format; readers must consume type, email, expired flag, expiration,
 * regulatory flag.
 */
fun BodyWriter.license(license: License) : BodyWriter =
    writeEnum(license.type)
        .writeString(license.email)
        .writeBoolean(license.isExpired)
        .writeLong(license.expiration)
        .writeBoolean(license.isRegulatory)
