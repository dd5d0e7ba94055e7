/*
 * Routes admin messages through a router whose handlers are registered once, at construction,
 * keyed by request type and action number. It also keeps an idle timestamp that touch sets and
 * isSessionAlive checks. Construction starts a license-status watcher on the sync service and then
 * triggers refresh and resync, and onReset cancels that watcher. verifyPassword checks a password
 * read from the message against the stored one and touches the session on a match.
 */
package com.garvivel.admin.request

import com.garvivel.cache.PasswordHasher
import com.garvivel.expiry.ServiceLogHolder
import com.garvivel.expiry.SyncService
import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.NotificationDispatcher
import com.garvivel.messaging.NotificationType
import com.garvivel.messaging.ReportCode
import com.garvivel.messaging.RequestType
import com.garvivel.messaging.Responder
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Coordinates authenticated administration requests and owns the idle timer shared across them.
 */
class SessionController(
	private val context: SyncService,
) : NotificationDispatcher() {

	private val dispatcher = DefaultRequestRouter()
	/**
	 * Zero means no live session, and isSessionAlive resets it to zero once the session is judged
	 * expired.
	 */
	private var lastActivityNanos = 0L
	private var job: Job? = null

	init {
		val admin = AdminHandler(context, this)
		dispatcher.registerReplyHandler(RequestType.SETUP, 0, admin::setupStatus)
		dispatcher.registerBodyHandler(RequestType.SETUP, 1, admin::setupLogin)
		dispatcher.registerReplyHandler(RequestType.SETUP, 2, admin::setupGetProfiles)
		dispatcher.registerReplyHandler(RequestType.SETUP, 4, admin::setupGetSystemUsers)
		dispatcher.registerBodyHandler(RequestType.SETUP, 5, admin::setupSetProfiles)
		dispatcher.registerBodyHandler(RequestType.SETUP, 6, admin::setupMapSessions)
		dispatcher.registerBodyHandler(RequestType.SETUP, 7, admin::setupRegisterDevice)
		dispatcher.registerBodyHandler(RequestType.SETUP, 8, admin::setupGetUserIcon)

		val activeProfile = ActiveProfileHandler(context, this)
		dispatcher.registerReplyHandler(
			RequestType.PROFILES, 0, ActiveProfileReference(activeProfile),
		)
		dispatcher.registerBodyHandler(RequestType.AUTH, 0, AuthFunctionReference(this))
		// The job is kept so that onReset can cancel it.
		job = context.launch { watchLicenseStatus() }
		context.refresh()
		context.resync(true)
	}

	override fun handleRequest(
		requestType: RequestType,
		action: Int,
		reader: MessageReader?,
		responder: Responder<ReportCode>?,
	) {
		dispatcher.routeRequest(requestType, action, reader, responder)
	}

	@Synchronized
	override fun onReset() {
		job?.cancel()
		job = null
		context.resync(false)
	}

	/**
	 * A live session has its timestamp moved to now, so each successful check restarts the idle
	 * window.
	 */
	fun isSessionAlive(checkOnly: Boolean): Boolean {
		if (lastActivityNanos <= 0L) return false
		val now = System.nanoTime()
		// A stored time later than now cannot be a real past activity, so it ends the session.
		if (lastActivityNanos > now) {
			lastActivityNanos = 0L
			return false
		}
		// Example: activity at time 100 checked at 100 plus the timeout plus 1 is expired, and
		// subtracting nanoTime values stays correct across overflow.
		if (now - lastActivityNanos > IDLE_TIMEOUT_NANOS) {
			lastActivityNanos = 0L
			return false
		}
		lastActivityNanos = now
		return true
	}

	companion object {
		fun getContext(session: SessionController): SyncService = session.context

		/**
		 * Sends INVALID_PARAMETER for a wrong password or when reading fails with an IOException;
		 * a match touches the session and sends an empty body.
		 */
		fun verifyPassword(session: SessionController, reader: MessageReader, responder: Responder<ReportCode>) {
			try {
				val password = reader.readString()
				if (PasswordHasher.matches(password, session.context.licenseStore.password)) {
					session.touch(true)
					responder.sendBody(null)
				} else {
					responder.sendText(ReportCode.INVALID_PARAMETER, "Password does not match.")
				}
			} catch (_: IOException) {
				responder.sendText(ReportCode.INVALID_PARAMETER, "Empty password")
			}
		}


	}

	/**
	 * Records the current time as the last admin activity.
	 */
	fun touch(force: Boolean) {
		lastActivityNanos = System.nanoTime()
	}

	override fun onNotification(notification: NotificationType, reader: MessageReader?) {
		when (notification) {
			// Only RESYNC is acted on, and every other notification is logged as a warning.
			NotificationType.RESYNC -> context.resync(false)
			else -> ServiceLogHolder.SERVICE_LOGGER.warn("Unexpected notification: {}", notification)
		}
	}
}
