/*
 * Fetches the profile list from the remote, authenticated by the stored token, and answers OK with
 * the parsed profiles written as a list.
 */
package com.garvivel.auth.login

import com.garvivel.expiry.SyncService
import com.garvivel.messaging.Responder
import com.garvivel.messaging.ReportCode
import com.garvivel.net.error.HttpRequest2
import com.garvivel.net.http.RestResponse
import com.garvivel.profiles.ProfileListParser.readProfiles
import com.garvivel.messaging.MessageWriter
import com.garvivel.net.report.model.profile
import java.io.IOException

internal class ProfilesRequest(
    session: SyncService,
    reporter: Responder<ReportCode>,
) : BaseRequest(session, reporter) {

    override fun buildRequest(): HttpRequest2 {
        // request the profiles from the remote
        return HttpRequest2.get("profiles").apply {
            setHeader("X-Software-Token", session.licenseStore.authToken)
        }
    }

    override suspend fun handleResponse(response: RestResponse) {
        // read the response
        val reader = response.openBody() ?: throw IOException("empty response body")
        val profiles = readProfiles(reader)
        // send the profiles to the client
        sendOk { it.writeList(profiles, MessageWriter::profile) }
    }
}
