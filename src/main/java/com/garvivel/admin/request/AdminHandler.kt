/*
 * Serves admin requests by reading input from a MessageReader and answering through a Responder
 * typed by ReportCode, sharing one SyncService and one SessionController across every handler.
 * Some handlers write a body at once, such as the activation status, the system user list and a
 * user icon. Others build a request object and run it inside runBlocking, so the calling thread
 * waits until that request finishes. The companion getters expose both shared collaborators to
 * helpers that receive the handler itself.
 */
package com.garvivel.admin.request

import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.Responder
import com.garvivel.net.report.model.ActivationInfo
import com.garvivel.messaging.ReportCode
import com.garvivel.net.report.model.license
import com.garvivel.net.report.model.systemUser
import com.garvivel.expiry.SyncService
import com.garvivel.auth.login.ProfilesRequest
import com.garvivel.auth.login.UploadRequest
import com.garvivel.desktop.session.PlatformHost
import kotlinx.coroutines.runBlocking

class AdminHandler(
    private val connection: SyncService,
    private val session: SessionController
) {
    fun setupStatus(callback: Responder<ReportCode>) {
        // The status is a snapshot of the licence state, settings and idle flag taken at call
        // time; the token is null when findCurrentApp finds no profile.
        val state = connection.licenseStore.licenseState.value
        val loggedInProfile = connection.findCurrentApp()
        val info = ActivationInfo(
            key = connection.settings.productName,
            origin = connection.settings.subscription,
            license = state,
            isActive = connection.isIdle(),
            token = loggedInProfile?.profileName,
        )
        callback.sendBody(ActivationInfoWriter(info))
    }

    fun setupLogin(reader: MessageReader, callback: Responder<ReportCode>) {
        val input = reader.license()
        // The login request is given this handler as well as the connection, so it can reach the
        // shared session through the companion getters.
        val request = LoginRequest(callback, input, this, connection)
        // runBlocking keeps the reply inside this call, so the response is sent before setupLogin
        // returns.
        runBlocking {
            request.execute()
        }
    }

    fun setupGetProfiles(callback: Responder<ReportCode>) {
        val requester = ProfilesRequest(connection, callback)
        runBlocking {
            requester.execute()
        }
    }

    fun setupSetProfiles(reader: MessageReader, callback: Responder<ReportCode>) {
        // The session is touched before the list is read, so it counts as active even if parsing
        // or the upload fails.
        session.touch(true)
        // Each list entry is parsed by ProfileSpecFunction.
        val specs = reader.readList { ProfileSpecFunction(it) }
        val request = UploadRequest(connection, callback, specs)
        runBlocking { request.execute() }
    }

    fun setupMapSessions(reader: MessageReader, callback: Responder<ReportCode>) {
        // Marks the session active before the session-to-profile map is stored.
        session.touch(true)
        // Each list entry becomes one pair through PairExtractor, and the whole list is handed to
        // storeSettings in one call.
        connection.storeSettings(reader.readList { PairExtractor(it) })
        // The reply is built from this handler, so it reflects the mapping that was just stored.
        callback.sendBody(CurrentProfileSender(this))
    }

    fun setupGetSystemUsers(callback: Responder<ReportCode>) {
        callback.sendBody(SystemUsersWriter(this))
    }

    fun setupRegisterDevice(reader: MessageReader, callback: Responder<ReportCode>) {
        // The device registration reads the same licence input as login but runs a
        // ResendMailRequest.
        val request = reader.license()
        val requester = ResendMailRequest(callback, request, connection)
        runBlocking {
            requester.execute()
        }
    }

    fun setupGetUserIcon(reader: MessageReader, callback: Responder<ReportCode>) {
        val request = reader.systemUser()
        // Looks the user up by the name from the popup input and sends the icon bytes it finds.
        callback.sendBody { it.writeBytes(PlatformHost.instance.userSource.getIconBytes(request.name)) }
    }

    companion object {
        /**
         * Lets helper classes reach a handler's private collaborators without making them public
         * members.
         */
        fun getConnection(handler: AdminHandler): SyncService = handler.connection
        fun getSession(handler: AdminHandler): SessionController = handler.session
    }
}
