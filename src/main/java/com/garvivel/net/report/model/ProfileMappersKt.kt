/*
 * Reads a LocalizedText as key, value and locale. Writes a LicenseReport as its License, its
 * changed flag, then each profile item.
 */
package com.garvivel.net.report.model

import com.garvivel.messaging.MessageWriter
import com.garvivel.messaging.MessageReader

fun MessageReader.license(): LocalizedText =
    LocalizedText(readString(), readString(), readLocale())

fun MessageWriter.licenseStatus(report: LicenseReport): MessageWriter =
    this.license(report.license).writeBoolean(report.isChanged)
        .writeList(report.items) { writer, item -> writer.profile(item) }
