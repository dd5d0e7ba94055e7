/*
 * Builds the license status request and folds its JSON reply into a LicenseManager.
 * buildStatusRequest prepares a PUT to "status" and hands the reply to applyLicense through a
 * ResponseHandler. applyLicense walks the top-level object and passes a "license" member to
 * parseLicense, which turns the nested object into a License. The password and the license from
 * the reply are both written to the same LicenseManager.
 */
package com.garvivel.auth.login

import com.google.gson.stream.JsonReader
import com.garvivel.json.JsonStrings
import com.garvivel.cache.TextChecks
import com.garvivel.expiry.EditionInfo
import com.garvivel.expiry.LicenseManager
import com.garvivel.net.error.HttpRequest2
import com.garvivel.net.error.RequestException
import com.garvivel.net.error.ResponseHandler
import com.garvivel.net.http.RestResponse
import com.garvivel.net.http.WebUtils
import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.LicenseStatus
import java.io.IOException

internal fun LicenseManager.buildStatusRequest(editionInfo: EditionInfo) =
    HttpRequest2.put("status").run {
        val authToken = authToken

        // The token header is added only when a token is set and non-empty; otherwise the request
        // goes out without it.
        if (authToken != null && TextChecks.isNotEmpty(authToken))
            addHeader("X-Software-Token", authToken)

        addFormField("with_password", "true")

        addBodyParameter("version", editionInfo.subscription.toString())
        addBodyParameter("os_version", System.getProperty("os.version"))

        // The handler's callback runs applyLicense against the same LicenseManager the request was
        // built from.
        ResponseHandler(this) { applyLicense(this@buildStatusRequest, it) }
    }

internal fun applyLicense(licenseManager: LicenseManager, response: RestResponse) {
    if (response.isSuccess) {
        try {
            // An IOException from reading, including from a malformed body, is rethrown below as
            // RequestException; a non-success response throws with the response's error text
            // instead.
            val reader = response.openBody() ?: throw RequestException("invalid content")

            reader.beginObject()

            while (reader.hasNext()) {
                val name = reader.nextName()

                when (name) {
                    "password" -> {
                        val password = reader.nextString()

                        // A null or empty password leaves the stored one unchanged.
                        if (password != null && TextChecks.isNotEmpty(password))
                            licenseManager.password = password
                    }
                    "license" -> {
                        val email = licenseManager.licenseState.value.email

                        // Without a known email the license object is skipped, not read.
                        if (email != null)
                            licenseManager.setLicense(parseLicense(reader, email))
                        else reader.skipValue()
                    }
                    else -> reader.skipValue()
                }
            }

            reader.endObject()
        } catch (e: IOException)  {
            throw RequestException(e)
        }
    } else
        throw RequestException(response.error.toString())
}


internal fun parseLicense(reader: JsonReader, email: String): License {
    var type: LicenseStatus? = null
    var regulatory: Boolean? = null
    var expired: Boolean? = null
    var endDate: Long? = null
    // Each key seen is removed from this set, so anything left after the loop was absent; only
    // "type" is required.
    val requiredKey = hashSetOf("type")

    reader.beginObject()

    while (reader.hasNext()) {
        val name = reader.nextName()

        requiredKey.remove(name)

        when (name) {
            "type" -> type = parseLicenseType(reader)
            "expired" -> expired = reader.nextBoolean()
            "regulatory" -> regulatory = reader.nextBoolean()
            "end_date" -> {
                val value = JsonStrings.readNullableString(reader)
                if (!value.isNullOrBlank())
                    // A null, empty or blank end_date keeps endDate null, which becomes 0 in the
                    // License.
                    endDate = WebUtils.parseDateMillis(value)
            }
            else -> reader.skipValue()
        }
    }

    reader.endObject()

    if (requiredKey.isNotEmpty())
        throw IOException("missing required properties: $requiredKey")

    // The required-key check means "type" was read, so the assertion holds. Example:
    // {"type":"premium"} gives License(PREMIUM, email, false, 0, false).
    return License(
        type!!, email, expired ?: false, endDate ?: 0, regulatory ?: false
    )
}

/**
 * Any type string other than "trial" or "premium" maps to UNDEFINED rather than failing.
 */
private fun parseLicenseType(reader: JsonReader): LicenseStatus = when(reader.nextString()) {
    "trial" -> LicenseStatus.TRIAL
    "premium" -> LicenseStatus.PREMIUM
    else -> LicenseStatus.UNDEFINED
}
