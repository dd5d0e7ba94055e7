package com.garvivel.service.control.app

import com.garvivel.cache.PasswordHasher
import com.garvivel.quota.schedule.AccessMode
import com.garvivel.model.AgeGroup
import com.garvivel.model.Stamped
import com.garvivel.model.WebFilterSnapshot
import com.garvivel.expiry.ExpiringValue
import com.garvivel.expiry.SyncService
import com.garvivel.admin.request.RequestRouter
import com.garvivel.service.messaging.Connection
import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.MessageWriter
import com.garvivel.messaging.RequestDispatcher
import com.garvivel.messaging.Responder
import com.garvivel.service.messaging.toCode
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

internal class AppSession(
    private val service: SyncService,
    private val packageName: String,
) : RequestDispatcher<AppRequest, AppResponse>(AppRequest::class.java, AppResponse::class.java, false) {

    // States

    private val stateMachine =
        RequestRouter<AppRequest, AppResponse>(AppResponse.INTERNAL_ERROR, AppResponse.NOT_SUPPORTED)
    /**
     * SupervisorJob keeps one failing listener from cancelling the others; onReset cancels them
     * all together.
     */
    private val scope = CoroutineScope(service.dispatcher + SupervisorJob())

    private val connected = MutableStateFlow(false)
    private val proxyState = MutableStateFlow(AgeGroup.Disabled)

    // Connection

    override fun setConnection(connection: Connection?) {
        super.setConnection(connection)
        connected.value = connection != null
    }

    private fun sendNotification(
        type: NotificationType,
        body: MessageWriter.() -> Unit,
    ) {
        sendRequest(AppRequest.NOTIFICATION, type.toCode(), body, null)
    }

    // Life cycle

    override fun onReset() {
        // The cache key must match the lowercased key used at registration, or the entry is never
        // removed.
        service.cache.remove(packageName.lowercase(Locale.getDefault()))
        // Cancelling before super.onReset stops the listeners from sending notifications during
        // the reset.
        scope.cancel()
        super.onReset()
    }

    init {
        // Listen for filter state changes
        scope.launch {
            // Each new observed value resets the proxy state, then the latest profile flow
            // replaces any earlier one, cancelling its collection.
            service.observeChangesFor(packageName)
                .onEach { proxyState.value = it?.profile?.account?.filterMode ?: AgeGroup.Disabled }
                .transformLatest { emitAll(it?.profileFlow ?: emptyFlow()) }
                .collect { updateFromAppList(it) }
        }

        // Listen for state changes
        scope.launch {
            // Combining with the connection flag resends the current service state on every
            // reconnect, not only when the state changes.
            connected.combine(service.stateFlow) { c, s -> c to s }
                .collect { (isConnected, state) -> if (isConnected) sendServiceState(state) }
        }

        // Push proxy state changes
        scope.launch {
            proxyState.collect { sendProxyConfiguration(it) }
        }

        // Handle management requests
        stateMachine.registerBodyHandler(
            type = AppRequest.MANAGEMENT,
            id = 0,
            handler = { reader, writer -> verifyPassword(reader, writer) },
        )

        // Cache app
        service.cache[packageName.lowercase(Locale.getDefault())] = this
    }

    // Update functions

    override fun onMessage(type: AppRequest, id: Int, reader: MessageReader, writer: Responder) {
        stateMachine.routeRequest(type, id, reader, writer)
    }

    fun onAppKilled(packageName: String, appName: String, reason: String, category: AccessMode) {
        // The package check ignores case, matching the lowercased cache key.
        if (this.packageName.equals(packageName, ignoreCase = true)) {
            sendNotification(NotificationType.APPLICATION_KILLED) {
                putString(appName)
                putString(reason)
                putBoolean(category.allOrNothing)
            }
        }
    }

    private fun updateFromAppList(list: List<Stamped>) {
        // When several snapshots are present, the last one's filter mode wins.
        for (item in list.filterIsInstance<WebFilterSnapshot>())
            proxyState.value = item.newItemAsWF.filterMode
    }

    suspend fun requestProxyConfiguration() {
        // Suspends until the response callback fires; if it never fires, the caller stays
        // suspended.
        suspendCoroutine { continuation ->
            sendRequest(
                AppRequest.NOTIFICATION,
                NotificationType.PROXY_CONFIGURATION.toCode(),
                { applyProxyState(this, AgeGroup.Disabled) },
                null,
            ) { continuation.resume(Unit) }
        }
    }

    // Senders

    private fun applyProxyState(writer: MessageWriter, state: AgeGroup) {
        // Both branches write the same layout, a string and an int for HTTP and then for HTTPS, so
        // the reader can parse either one; nulls with port 0 mean no proxy.
        if (state != AgeGroup.Disabled) {
            service.licenseStore.proxySettings.let {
                writer.putString(it.httpHost).putInt(it.httpPort)
                writer.putString(it.httpsHost).putInt(it.httpsPort)
            }
        } else {
            writer.putNull().putInt(0)
            writer.putNull().putInt(0)
        }
    }

    private fun sendProxyConfiguration(state: AgeGroup) = sendNotification(NotificationType.PROXY_CONFIGURATION) {
        applyProxyState(this, state)
    }

    private fun sendServiceState(state: ExpiringValue) = sendNotification(NotificationType.SERVICE_STATE) {
        putBoolean(state.hard)
        putLong(state.duration.inWholeMilliseconds)
    }

    // Receivers

    private fun verifyPassword(reader: MessageReader, writer: Responder) {
        val pass = reader.string
        val hard = reader.boolean
        // The value arrives as milliseconds, matching how sendServiceState writes the duration.
        val time = reader.long.milliseconds

        // The state only changes after the hash matches; a wrong password gets INVALID_ARGUMENT
        // and changes nothing.
        if (PasswordHasher.matches(pass, service.licenseStore.passwordHash)) {
            service.updateState(ExpiringValue(hard, time))
            writer.sendResponse(null)
        } else {
            writer.sendText(AppResponse.INVALID_ARGUMENT, "invalid password")
        }
    }

}
