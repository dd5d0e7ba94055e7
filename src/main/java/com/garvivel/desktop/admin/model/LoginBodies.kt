package com.garvivel.desktop.admin.model

import com.garvivel.desktop.a.a.e
import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.MessageWriter
import com.garvivel.model.Gender
import com.garvivel.net.http.ErrorCode
import com.garvivel.net.report.model.WebServiceError
import com.garvivel.net.report.model.LicenseReport
import com.garvivel.net.report.model.LocalizedText
import com.garvivel.profiles.ProfileListItem

/**
 * Bodies of the console's SETUP/1 (login) and SETUP/7 (resend) exchanges, in the order the
 * service reads and writes them.
 */

/** Email, password and locale, as the service's MessageReader.license() reads them. */
fun MessageWriter.loginRequest(request: LocalizedText): MessageWriter =
    writeString(request.key).writeString(request.value).writeLocale(request.locale)

/** The login reply: license, changed flag, then the account's profiles (uuid, name, gender). */
fun loginReply(reader: MessageReader): LicenseReport =
    LicenseReport(e.a(reader), reader.readBoolean(), reader.readList { it.profileItem() })

/** A remote profile as the service's MessageWriter.profile writes it: uuid, name, gender. */
fun MessageReader.profileItem(): ProfileListItem =
    ProfileListItem(readString(), readString(), readNullableEnum(Gender::class.java))

/** A WEB_SERVICE_ERROR body: HTTP status, error code text, title and detail. */
fun webServiceError(reader: MessageReader): WebServiceError {
    val status = reader.readInt()
    // The code text is matched against ErrorCode.value, not the enum name.
    val value = reader.readString()
    // An unknown code text maps to UNEXPECTED_ERROR instead of failing the read.
    return WebServiceError(status, ErrorCode.values().firstOrNull { it.value == value } ?: ErrorCode.UNEXPECTED_ERROR,
        reader.readNullableString(), reader.readNullableString())
}
