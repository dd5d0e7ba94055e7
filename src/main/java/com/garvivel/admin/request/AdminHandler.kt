package com.garvivel.admin.request

import com.garvivel.desktop.admin.BodyReader
import com.garvivel.desktop.admin.MessageDispatcher.RequestCallBack
import com.garvivel.net.report.model.ActivationInfo
import com.garvivel.desktop.admin.model.toLoginInput
import com.garvivel.desktop.admin.model.toPopupInput
import com.garvivel.expiry.SyncService
import com.garvivel.auth.login.ProfilesRequest
import com.garvivel.auth.login.UploadRequest
import com.garvivel.desktop.session.PlatformHost
import kotlinx.coroutines.runBlocking

/**
 * Handles admin requests; each method answers through its callback, and the request-object ones
 * leave the reply to that object.
 */
class AdminHandler(
    private val connection: SyncService,
    private val session: SessionController
) {
    fun setupStatus(callback: RequestCallBack) {
        val state = connection.getLicenseStore().latestState.value
        val loggedInProfile = connection.findCurrentApp()
        val info = ActivationInfo(
            duid = connection.settings.key,
            serverUrl = connection.settings.origin,
            licenseStatus = state,
            isIdle = connection.isIdle,
            loggedInProfile = loggedInProfile?.getProfileName(),
        )
        callback.respond { it.send(info) }
    }

    fun setupLogin(reader: BodyReader, callback: RequestCallBack) {
        val input = reader.toLoginInput()
        val request = LoginRequest(callback, input, this, connection)
        // runBlocking holds the calling thread until the login request has finished.
        runBlocking {
            request.execute()
        }
    }

    fun setupGetProfiles(callback: RequestCallBack) {
        val requester = ProfilesRequest(connection, callback)
        runBlocking {
            requester.execute()
        }
    }

    /**
     * Marks the session active before the profile specs are read and uploaded.
     */
    fun setupSetProfiles(reader: BodyReader, callback: RequestCallBack) {
        session.touch(begin = true)
        // Each list entry is parsed by a new ProfileSpecParser.
        val specs = reader.readList { ProfileSpecParser().parse(it) }
        val request = UploadRequest(connection, callback, specs)
        runBlocking { request.execute() }
    }

    fun setupUpdateSettings(reader: BodyReader, callback: RequestCallBack) {
        // Marks the session active before the new settings are stored.
        session.touch(begin = true)
        connection.storeSettings(reader.readList { PairParser().parse(it) })
        // The reply is built only after storeSettings returns, so it follows the stored settings.
        callback.respond { it.send(CurrentProfileResult(this)) }
    }

    fun setupGetCurrentUser(callback: RequestCallBack) {
        callback.respond { it.send(AuthInfo(this)) }
    }

    /**
     * Registration reuses the login input format but sends it through ResendMailRequest.
     */
    fun setupRegisterDevice(reader: BodyReader, callback: RequestCallBack) {
        val request = reader.toLoginInput()
        val requester = ResendMailRequest(callback, request, connection)
        runBlocking {
            requester.execute()
        }
    }

    fun setupGetReport(reader: BodyReader, callback: RequestCallBack) {
        val request = reader.toPopupInput()
        // Looks the user up by the name from the popup input and sends whatever findUser returns.
        callback.respond { it.send(PlatformHost.instance.userSource.findUser(request.name)) }
    }

}
