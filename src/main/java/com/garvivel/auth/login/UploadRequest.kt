/*
 * Uploads a batch of profiles in one request. On success, sendItems loads any reference profiles
 * from the raw body, creates and submits a session for each other profile not yet observed, and
 * marks profiles as updated. Only then does the inherited handler reply OK. A throw at any step
 * skips the OK and is reported as INTERNAL_ERROR.
 */
package com.garvivel.auth.login

import com.garvivel.expiry.SyncService
import com.garvivel.messaging.Responder
import com.garvivel.messaging.ReportCode
import com.garvivel.net.error.HttpRequest2
import com.garvivel.net.error.RequestException
import com.garvivel.net.http.RestResponse
import com.garvivel.profiles.ProfileRequests.createProfilesRequest
import com.garvivel.profiles.Profile
import com.garvivel.profiles.ReferenceProfile
import com.garvivel.profiles.NewProfile
import com.garvivel.profiles.SharedProfile
import com.garvivel.model.AgeGroup
import com.garvivel.model.SyncSession
import java.io.IOException
import kotlinx.coroutines.flow.firstOrNull

internal class UploadRequest(
    session: SyncService,
    reporter: Responder<ReportCode>,
    private val items: List<Profile>,
) : BaseRequest(session, reporter) {

    override fun buildRequest(): HttpRequest2 {
        val token = session.licenseStore.authToken
        // With a null or empty token, a GET to "invalid" is sent instead of the upload, so the
        // outcome still goes through execute's reporting.
        if (token.isNullOrEmpty()) return HttpRequest2.get("invalid")
        return createProfilesRequest(token, items)
    }

    override suspend fun handleResponse(response: RestResponse) {
        sendItems(response)
        super.handleResponse(response)
    }

    /**
     * Send one or a few create profile requests
     */
    private suspend fun sendItems(response: RestResponse) {
        // reference profiles are handled with the raw response body
        if (items.any { it is ReferenceProfile }) {
            try {
                val body = response.body ?: throw RequestException("illegal empty body")
                session.loadProfile(body)
            } catch (e: IOException) {
                throw RequestException(e)
            }
        }

        for (item in items.filter { it !is ReferenceProfile }) {
            // firstOrNull waits for the first emission. A non-null result means the profile
            // already exists, so it is skipped rather than created again.
            val existingSession = session.observeProfile(item.uuid).firstOrNull()
            if (existingSession != null) continue
            // describe the profile to create
            val new = SyncSession(item.uuid) { holder ->
                holder.configureProfile { info ->
                    if (item is SharedProfile) {
                        info.setName(item.name)
                        info.setLocale(item.locale)
                        info.setTimeZone(item.timeZone)
                    } else if (item is NewProfile) {
                        info.setName(item.name)
                        info.setGender(item.gender)
                        info.setBirthDate(item.birthDate)
                        info.setLocale(item.locale)
                        info.setTimeZone(item.timeZone)
                    }
                }
            }
            // submit it to the server
            val created = session.submitReport(new)
            // put the created account in the teenager age group and sync it
            created.profile?.webSettings?.toBuilder()?.apply {
                withFilterMode(AgeGroup.Teenager)
                sync(true, null)
            }
        }
        // Reached even when items is empty or every profile was skipped, and not reached if any
        // step above throws.
        session.setProfilesUpdated(true)
    }
}
