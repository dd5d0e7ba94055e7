package com.garvivel.net.report.model

import com.garvivel.desktop.admin.BodyWriter
import com.garvivel.messaging.MessageReader

/**
 * Reads key, value, then locale, in that order.
 */
fun MessageReader.license(): LocalizedText =
    LocalizedText(readString(), readString(), readLocale())

/**
 * Writes the license, then the changed flag, then each profile.
 */
fun BodyWriter.licenseStatus(report: LicenseReport): BodyWriter =
    this.license(report.license).writeBoolean(report.isChanged)
        .writeList(report.items) { profile(it) }
