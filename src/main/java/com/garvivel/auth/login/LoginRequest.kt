/*
 * Sends a login with the user's email and password. On success it stores the returned token, the
 * license and a hash of the password in the session's license store. buildRequest supplies the
 * request, and handleResponse passes the reply to parseLoginResponse. That method reads the
 * license with parseLicense and answers the responder through sendOk or report.
 */
package com.garvivel.auth.login

import com.garvivel.cache.Algorithm
import com.garvivel.cache.DeviceType
import com.garvivel.cache.PasswordHasher
import com.garvivel.desktop.session.PlatformHost
import com.garvivel.expiry.SyncService
import com.garvivel.messaging.ReportCode
import com.garvivel.messaging.Responder
import com.garvivel.net.http.RestResponse
import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.LicenseReport
import com.garvivel.net.report.model.LocalizedText
import com.garvivel.net.report.model.licenseStatus
import com.garvivel.profiles.ProfileListItem
import com.google.gson.stream.JsonToken
import com.garvivel.profiles.ProfileListParser
import com.garvivel.profiles.ProfileRequests
import java.io.IOException
import java.util.UUID

open class LoginRequest(syncService: SyncService, responder: Responder<ReportCode>,
        private val credentials: LocalizedText)
    : BaseRequest(syncService, responder)
{

    /**
     * When the host has no identifier, a fresh random UUID is sent, so each such call sends a
     * different one.
     */
    public final override fun buildRequest() = ProfileRequests.createLicenseRequest(
        credentials.key,  // email
        credentials.value, // password
        session.settings.productName, // product
        "${session.settings.subscription}",  // version
        PlatformHost.instance.hostIdentifier ?: UUID.randomUUID().toString(),
        PlatformHost.instance.hostName,
        DeviceType.COMPUTER, // device type
        null,
        credentials.locale, // related locale
        null
    )  // send new license request

    final override suspend fun handleResponse(c: RestResponse) {
        parseLoginResponse(this, c)
    }


    /**
     * Only IOException is caught. A missing body, a missing key or a license without "type"
     * therefore ends in an INTERNAL_ERROR report rather than a thrown error.
     */
    private fun parseLoginResponse(loginRequest: LoginRequest, c: RestResponse) {
        try {
            val reader = c.openBody() ?: throw IOException("empty response body")
            var authToken: String? = null
            var license: License? = null
            var firstInstall: Boolean? = null
            var profiles: List<ProfileListItem>? = null
            // Both keys must appear: each is removed when seen, and any key left after the loop
            // fails the parse.
            val optionalKey = hashSetOf("auth_token", "license")

            reader.beginObject()

            while (reader.hasNext()) {
                val name = reader.nextName()

                optionalKey.remove(name)

                when (name) {
                    "auth_token" -> authToken = reader.nextString()
                    "nps" -> reader.skipValue()
                    "profiles" -> profiles = ProfileListParser.readProfiles(reader)
                    "license" -> license = parseLicense(reader, loginRequest.credentials.key)
                    // a JSON null is accepted and read as no value
                    "first_install" -> firstInstall = if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                        null
                    } else reader.nextBoolean()
                    else -> reader.skipValue()
                }
            }

            reader.endObject()

            // Key presence alone is not enough; the license must be parsed and the token
            // non-empty, so {"auth_token":"","license":{"type":"trial"}} still fails.
            if (optionalKey.isNotEmpty()) {
                throw IOException("missing required properties: $optionalKey")
            } else if (license == null || authToken == null || authToken.isEmpty()) {
                throw IOException("Missing required field in response")
            }

            val licenseManager = loginRequest.session.licenseStore

            // The stored password is the BCRYPT hash of what the user typed, not the text itself.
            licenseManager.password = PasswordHasher.hash(Algorithm.BCRYPT, loginRequest.credentials.value)
            licenseManager.authToken = authToken
            licenseManager.setLicense(license)

            // A missing or null first_install counts as false, and missing profiles become an
            // empty list in the report.
            val isChanged = firstInstall ?: false
            val items = profiles ?: emptyList()
            val licenseStatus = LicenseReport(license, isChanged, items)

            // This line runs only after the store has been updated, so the OK reply carries the
            // license just saved.
            loginRequest.sendOk { writer -> writer.licenseStatus(licenseStatus) }

        } catch (e: IOException) {
            loginRequest.report(ReportCode.INTERNAL_ERROR, e.message)
        }
    }
}
