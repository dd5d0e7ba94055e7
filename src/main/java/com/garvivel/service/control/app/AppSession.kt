/*
 * Connects one named session's message connection to the shared service. It routes incoming
 * requests, pushes service-state and proxy-configuration notifications, and checks management
 * passwords. Construction caches the session under its lowercased name and launches three
 * collectors in its own scope, and onReset undoes both. The connected flag, set in setConnection,
 * gates both combine-based pushers, so each one sends the current value as soon as a connection is
 * attached. The session observer and the app-list handler both write proxyState, and the proxy
 * pusher reads it.
 */
package com.garvivel.service.control.app

import com.garvivel.cache.PasswordHasher
import com.garvivel.quota.schedule.AccessMode
import com.garvivel.model.AgeGroup
import com.garvivel.model.Stamped
import com.garvivel.model.WebFilterSettingsChange
import com.garvivel.expiry.ExpiringValue
import com.garvivel.expiry.SyncService
import com.garvivel.admin.request.RequestRouter
import com.garvivel.messaging.MessageConnection
import com.garvivel.messaging.EnumCodes.toOrdinal
import com.garvivel.messaging.NotificationType
import com.garvivel.messaging.ReportCode
import com.garvivel.messaging.RequestType
import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.MessageWriter
import com.garvivel.messaging.RequestDispatcher
import com.garvivel.messaging.Responder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration.Companion.milliseconds

class AppSession(
    private val service: SyncService,
    private val sessionName: String,
) : RequestDispatcher<RequestType, ReportCode>(RequestType::class.java, ReportCode::class.java, false) {

    // States

    private val stateMachine =
        RequestRouter<RequestType, ReportCode>(ReportCode.INTERNAL_ERROR, ReportCode.NOT_SUPPORTED)
    /**
     * SupervisorJob stops a failure in one launched collector from cancelling the others, and the
     * scope is cancelled only in onReset.
     */
    private val scope = CoroutineScope(service.dispatcher + SupervisorJob())

    internal val connected = MutableStateFlow(false)
    /**
     * Starts as Disabled, so until a filter mode is reported, any pushed proxy configuration
     * carries nil hosts and zero ports.
     */
    internal val proxyState = MutableStateFlow(AgeGroup.Disabled)

    // Connection

    override fun setConnection(connection: MessageConnection?) {
        super.setConnection(connection)
        // Changing this flag re-triggers both combine collectors in init, so a reconnect resends
        // the current service state and proxy configuration.
        connected.value = connection != null
    }

    private fun sendNotification(
        type: NotificationType,
        body: MessageWriter.() -> Unit,
    ) {
        send(RequestType.NOTIFICATION, toOrdinal(type), body, null)
    }

    // Life cycle

    override fun onReset() {
        // The key must match the lowercased key written in init, or this session stays in the
        // cache after reset.
        service.cache.remove(sessionName.lowercase(Locale.getDefault()))
        scope.cancel()
        super.onReset()
    }

    init {
        // Listen for filter state changes
        scope.launch {
            // Each emission sets the filter mode at once, falling back to Disabled when any link
            // in the chain is null. transformLatest then switches to that entry's profile flow and
            // drops the previous one.
            service.observeChangesFor(sessionName)
                .onEach { proxyState.value = it?.profile?.webSettings?.filterMode ?: AgeGroup.Disabled }
                .transformLatest { emitAll(it?.profileFlow ?: emptyFlow()) }
                .collect { updateFromAppList(it) }
        }

        // Listen for state changes
        scope.launch {
            // Fires on a change in either flow but sends only while connected, so the pair emitted
            // on disconnect is skipped.
            connected.combine(service.stateFlow) { c, s -> c to s }
                .collect { (isConnected, state) -> if (isConnected) sendServiceState(state) }
        }

        // Push proxy state changes, once connected, so the first push is not lost
        scope.launch {
            connected.combine(proxyState) { c, s -> c to s }
                .collect { (isConnected, state) -> if (isConnected) sendProxyConfiguration(state) }
        }

        // Handle management requests
        stateMachine.registerBodyHandler(
            type = RequestType.MANAGEMENT,
            action = 0,
            function = { reader, writer -> verifyPassword(reader, writer) },
        )

        // Cache app
        service.cache[sessionName.lowercase(Locale.getDefault())] = this
    }

    // Update functions

    override fun onMessage(type: RequestType, id: Int, reader: MessageReader?, writer: Responder<ReportCode>?) {
        stateMachine.routeRequest(type, id, reader, writer)
    }

    fun onAppKilled(sessionName: String, applicationId: String, applicationName: String, reason: AccessMode) {
        // The session name check ignores case, matching the lowercased cache key.
        if (this.sessionName.equals(sessionName, ignoreCase = true)) {
            sendNotification(NotificationType.APPLICATION_KILLED) {
                writeString(applicationId)
                writeString(applicationName)
                // The receiver must decode the payload in this order: application id, then name,
                // then the allOrNothing flag.
                writeBoolean(reason.allOrNothing)
            }
        }
    }

    private fun updateFromAppList(list: List<Stamped>) {
        // Later changes overwrite earlier ones, so the last WebFilterSettingsChange in the list
        // wins, and an empty list leaves the state unchanged.
        for (item in list.filterIsInstance<WebFilterSettingsChange>())
            proxyState.value = item.newItem.filterMode
    }

    suspend fun requestProxyConfiguration() {
        // Resumes only when the send callback runs. The payload is always built with Disabled, so
        // it carries nil hosts whatever proxyState holds.
        suspendCoroutine { continuation ->
            send(
                RequestType.NOTIFICATION,
                toOrdinal(NotificationType.PROXY_CONFIGURATION),
                { applyProxyState(it, AgeGroup.Disabled) },
                null,
            ) { continuation.resume(Unit) }
        }
    }

    // Senders

    private fun applyProxyState(writer: MessageWriter, state: AgeGroup) {
        // Both branches write the same four fields (host, port, host, port), so the message layout
        // stays fixed, and Disabled fills them with nil and 0.
        if (state != AgeGroup.Disabled) {
            service.licenseStore.proxyConfig.let {
                writer.writeString(it.httpHost).writeInt(it.httpPort)
                writer.writeString(it.httpsHost).writeInt(it.httpsPort)
            }
        } else {
            writer.writeNil().writeInt(0)
            writer.writeNil().writeInt(0)
        }
    }

    internal fun sendProxyConfiguration(state: AgeGroup) = sendNotification(NotificationType.PROXY_CONFIGURATION) {
        applyProxyState(this, state)
    }

    private fun sendServiceState(state: ExpiringValue) = sendNotification(NotificationType.SERVICE_STATE) {
        writeBoolean(state.isPermanent)
        // inWholeMilliseconds truncates, so for example a remaining time of 1.9 ms is sent as 1.
        writeLong(state.remaining.inWholeMilliseconds)
    }

    // Receivers

    private fun verifyPassword(reader: MessageReader, writer: Responder<ReportCode>) {
        // Fields are read in this order: password, boolean flag, then duration in milliseconds.
        // The sender must write them in the same order.
        val pass = reader.readString()
        val hard = reader.readBoolean()
        val time = reader.readLong().milliseconds

        if (PasswordHasher.matches(pass, service.licenseStore.password)) {
            // On a match, the service state is replaced with an ExpiringValue built from the
            // received flag and duration, and an empty body confirms it.
            service.updateState(ExpiringValue(hard, time))
            writer.sendBody(null)
        } else {
            writer.sendText(ReportCode.INVALID_PARAMETER, "invalid password")
        }
    }

}
