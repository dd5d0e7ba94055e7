package com.garvivel.auth.login

import a.a.a_2
import com.garvivel.net.json.JsonStrings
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
    HttpRequest2.factory.put("status").run {
        val authToken = authToken

        // The token header is sent only when a non-empty token is stored.
        if (authToken != null && TextChecks.isNotEmpty(authToken))
            addHeader("X-Software-Token", authToken)

        addFormField("with_password", "true")

        addBodyParameter("version", editionInfo.subscription.toString())
        addBodyParameter("os_version", System.getProperty("os.version"))

        ResponseHandler(this) { applyLicense(this@buildStatusRequest, it) }
    }

internal fun applyLicense(licenseManager: LicenseManager, response: RestResponse) {
    if (response.isSuccess) {
        try {
            val reader = response.openBody() ?: throw RequestException("invalid content")

            reader.c()

            while (reader.e()) {
                val name = reader.g()

                when (name) {
                    "password" -> {
                        val password = reader.h()

                        // A null or empty password in the response leaves the stored one
                        // unchanged.
                        if (password != null && TextChecks.isNotEmpty(password))
                            licenseManager.password = password
                    }
                    "license" -> {
                        val email = licenseManager.licenseState.value.email

                        // Without a known email the license object is not read; its value is
                        // consumed by the loop only if this branch reads it.
                        if (email != null)
                            licenseManager.license = parseLicense(reader, email)
                    }
                    else -> reader.m()
                }
            }

            reader.d()
        } catch (e: IOException)  {
            throw RequestException(e)
        }
    } else
        throw RequestException(response.getError().toString())
}


internal fun parseLicense(reader: a_2, email: String): License {
    var type: LicenseStatus? = null
    var regulatory: Boolean? = null
    var expired: Boolean? = null
    var endDate: Long? = null
    val requiredKey = hashSetOf("type")

    reader.c()

    while (reader.e()) {
        val name = reader.g()

        requiredKey.remove(name)

        when (name) {
            "type" -> type = parseLicenseType(reader)
            "expired" -> expired = reader.i()
            "regulatory" -> regulatory = reader.i()
            "end_date" -> {
                val value = JsonStrings.readString(reader)
                // A blank or null end_date keeps endDate null, which becomes 0 in the result.
                if (!value.isNullOrBlank())
                    endDate = WebUtils.parseDateMillis(value)
            }
            else -> reader.m()
        }
    }

    reader.d()

    // Only "type" is required; other license fields fall back to false or zero end date below.
    if (requiredKey.isNotEmpty())
        throw IOException("missing required properties: $requiredKey")

    // type is non-null here because the "type" key was seen and always assigns a value.
    return License(
        type!!, email, expired ?: false, endDate ?: 0, regulatory ?: false
    )
}

/**
 * Any unknown or null type string maps to UNDEFINED instead of failing.
 */
private fun parseLicenseType(reader: a_2): LicenseStatus = when(reader.h()) {
    "trial" -> LicenseStatus.TRIAL
    "premium" -> LicenseStatus.PREMIUM
    else -> LicenseStatus.UNDEFINED
}
