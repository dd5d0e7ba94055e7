/*
 * Runs a setup wizard that assigns profiles to the device's system user sessions and sends the
 * result to the dashboard server. A call to next with no pane starts welcome, which fetches the
 * profile list (SETUP/2) and the setup info (SETUP/4) only when they are missing, re-entering
 * itself after each reply, then builds the SetupState that every pane reads and writes. Each later
 * next call picks the following pane from the current pane's Page. Finishing sends the needed
 * profile specs (SETUP/5), then the session-to-profile map (SETUP/6), and passes the reply string
 * to callbacks.done.
 */
package com.garvivel.desktop.dashboard.setup

import com.garvivel.a.a.L10n
import com.garvivel.profiles.NewProfile
import com.garvivel.profiles.Profile as ProfileSpec
import com.garvivel.profiles.ProfileListItem as RemoteProfile
import com.garvivel.profiles.ReferenceProfile
import com.garvivel.messaging.MessageReader as BodyReader
import com.garvivel.messaging.MessageWriter as BodyWriter
import com.garvivel.messaging.RequestType as Endpoint
import com.garvivel.messaging.ReportCode as ResponseStatus
import com.garvivel.desktop.admin.model.profileItem
import com.garvivel.desktop.admin.model.webServiceError
import com.garvivel.net.report.model.UserGroup as SetupInfo
import com.garvivel.net.report.model.SystemUser
import com.garvivel.net.report.model.systemUser
import com.garvivel.desktop.dashboard.RSRC
import com.garvivel.desktop.dashboard.net.DashboardServer
import com.garvivel.desktop.dashboard.setup.panes.ChooseProfilePane
import com.garvivel.desktop.dashboard.setup.panes.NewChildPane
import com.garvivel.desktop.dashboard.setup.panes.NewProfilePane
import com.garvivel.desktop.dashboard.setup.panes.SessionMap
import com.garvivel.desktop.dashboard.setup.panes.WelcomePane
import com.garvivel.desktop.dashboard.wizard.WizardPageCallbacks
import com.garvivel.desktop.dashboard.wizard.WizardPaneProvider
import com.garvivel.desktop.dashboard.wizard.WizardReplyCallBacks
import com.garvivel.desktop.dashboard.wizard.WizardView
import javafx.scene.image.Image
import java.io.ByteArrayInputStream
import java.io.IOException
import java.time.LocalDate

/**
 * Feeds panes to the wizard; load, back and validate go to the pane itself, and next chooses the
 * pane that follows.
 */
class SetupPages(
    private val _srv: DashboardServer,
    private val firstInstall: Boolean,
    internal var profiles: List<RemoteProfile>?
) : WizardPaneProvider<SetupWizardPane, String?> {
    /**
     * Set only at the end of welcome, so any path that reads it, including icon replies and next
     * with a pane, needs welcome to have finished first.
     */
    private lateinit var state: SetupState

    /**
     * Null until the SETUP/4 reply arrives, after which welcome reuses it instead of asking again.
     */
    internal var info: SetupInfo? = null

    /**
     * Loads icons one user at a time: only the OK reply for one user sends the request for the
     * next, through the same iterator. The chain ends when the iterator is empty, or stops early
     * on an IOException or any non-OK status, leaving the remaining users without icons.
     */
    fun loadUserIcon(users: Iterator<SystemUser>) {
        if (users.hasNext()) {
            val next = users.next()
            _srv.send(
                Endpoint.SETUP,
                8,
                { w -> w.systemUser(next) }
            ) { status, body ->
                when (status) {
                    ResponseStatus.OK -> {
                        try {
                            val bytes = body?.readBytes()
                            if (bytes != null) {
                                // Decodes the bytes and scales them to fit 256 by 256 pixels,
                                // keeping the aspect ratio and using smooth filtering.
                                val icon = Image(ByteArrayInputStream(bytes), 256.0, 256.0, true, true)
                                state.userIcons[next] = icon
                            }
                            // Runs even when the body was null, so a user with no icon does not
                            // stop the chain.
                            loadUserIcon(users)
                        } catch (e: IOException) {
                            println("error while loading user icon: ")
                            println(e)
                        }
                    }
                    ResponseStatus.WEB_SERVICE_ERROR -> {
                        // Throws a NullPointerException if the error reply has no body.
                        val error = body?.let { webServiceError(it) }!!
                        println("WebService error: " + error.category)
                    }
                    else -> {
                        println("Unexpected Service error !")
                    }
                }
            }
        }
    }

    internal fun welcome(
        view: WizardView<SetupWizardPane, String?, *>,
        callbacks: WizardPageCallbacks<in SetupWizardPane, in String?>
    ) {
        val _info: SetupInfo?
        val _profiles: List<RemoteProfile>?
        run {
            // Local copies let the nullable property be smart-cast after the null check.
            val profiles = profiles
            if (profiles == null) {
                // Shows a busy message whose cancel action cancels the wizard.
                callbacks.wait(
                    "Fetching account profiles",
                    "Please wait…"
                ) { callbacks.cancel() }
                // A null body is stored as an empty list, then welcome runs again and moves on to
                // the info check.
                backendRequest(callbacks, Endpoint.SETUP, 2) { body ->
                    this.profiles = if (body != null) { body.readList{ it.profileItem() } } else { listOf() }
                    welcome(view, callbacks)
                }
                return
            }
            val info = info
            if (info == null) {
                // A null body throws an IOException, which backendRequest reports through
                // callbacks.error and then rethrows.
                backendRequest(
                    callbacks,
                    Endpoint.SETUP,
                    4
                ) { body ->
                    this.info = if (body != null) { SetupInfo(body.readString(), body.readList { it.systemUser() }) } else { throw IOException("invalid response") }
                    welcome(view, callbacks)
                }
                return
            }
            // Reached only when neither fetch was needed, so the non-null assertions below cannot
            // fail.
            _profiles = profiles
            _info = info
        }
        state = SetupState(_profiles!!, _info!!)
        // Icons load in the background while the first pane is already shown.
        loadUserIcon(state.systemUsers.iterator())
        // Only a first install shows the welcome pane; otherwise the wizard goes straight to
        // choosing or creating a profile.
        if (firstInstall) {
            callbacks.ok(WelcomePane(view, state, Page.WELCOME))
            return
        }
        chooseOrCreateProfile(view, callbacks)
    }

    private fun chooseOrCreateProfile(
        view: WizardView<SetupWizardPane, String?, *>,
        callbacks: WizardPageCallbacks<in SetupWizardPane, in String?>
    ) {
        if (state.hasProfiles) {
            callbacks.ok(ChooseProfilePane(view, state, Page.CHOOSE_CHILD))
            return
        }
        callbacks.ok(NewProfilePane(view, state, Page.NEW_PROFILE))
    }

    private fun finalizeSession(
        view: WizardView<SetupWizardPane, String?, *>,
        callbacks: WizardPageCallbacks<in SetupWizardPane, in String?>,
        remote: RemoteProfile?
    ) {
        // A null remote profile means the shared profile was chosen.
        val profile: SessionProfile = if (remote != null) {
            UserProfile(remote)
        } else {
            SharedProfile
        }
        // On the first assignment the map is empty, so every system user gets the chosen profile.
        // Later assignments come from the session map pane and change only the session picked
        // there, which must be set.
        if (state.sessionMap.isEmpty()) {
            for (user in state.systemUsers) {
                state.sessionMap[user] = profile
            }
        } else {
            val currentSession = state.currentSession!!
            state.sessionMap[currentSession] = profile
        }
        // Cleared so that a SESSIONS_MAP next finishes the wizard unless the pane picks another
        // session.
        state.currentSession = null
        if (state.isMultiUserDevice) {
            callbacks.ok(SessionMap(view, state, Page.SESSIONS_MAP), true)
        } else {
            finalize(view, callbacks)
        }
    }

    private fun finalize(
        view: WizardView<SetupWizardPane, String?, *>,
        callbacks: WizardPageCallbacks<in SetupWizardPane, in String?>
    ) {
        val sessionMap = state.sessionMap
        // The set keeps insertion order and drops repeats, so a profile chosen for several
        // sessions sends its spec once.
        val specs = LinkedHashSet<ProfileSpec>()
        // The shared profile's spec is looked up under sharedSession and must exist there.
        if (sessionMap.values.any { it == SharedProfile }) {
            specs.add(state.profileSpecs[state.sharedSession]!!)
        }
        for (it in
        sessionMap.values.run {
            mapNotNull {
                when (it) {
                    is UserProfile -> it.profile
                    else -> null
                }
            }
        }) {
            // Profiles without a known spec are skipped.
            state.profileSpecs[it.uuid]?.let { spec ->
                specs.add(spec)
            }
        }
        callbacks.wait(
            L10n.translate(RSRC, "Création des profils"),
            L10n.translate(RSRC, "Veuillez patienter…")
        ) { callbacks.cancel() }
        // The SETUP/5 reply body is ignored; only an OK status goes on to send the session map.
        backendRequest(callbacks,
                Endpoint.SETUP,
                5,
                { w -> w.writeList(specs, ::profileSpec) }
        ) {
            // Turns each session's choice into an id. For example, a→Shared and b→NoProfile give
            // (a, sharedSession) and (b, null).
            val map = sessionMap.entries.map {
                when (val p = it.value) {
                    NoProfile -> it.key to null
                    SharedProfile -> it.key to state.sharedSession
                    is UserProfile -> it.key to p.profile.uuid
                }
            }
            // Each pair is written as the session name followed by the nullable profile id string.
            backendRequest(
                callbacks,
                Endpoint.SETUP, 6,
                { w -> w.writeList(map) {
                        c, p -> c.writeString(p.first.name).writeString(p.second)
                    }
                }
            ) { body ->
                callbacks.done(body?.readNullableString())
            }
        }
    }

    override fun load(view: WizardView<SetupWizardPane, String?, *>, pane: SetupWizardPane) {
        pane.load()
    }

    override fun back(view: WizardView<SetupWizardPane, String?, *>, pane: SetupWizardPane) {
        pane.back()
    }

    override fun validate(view: WizardView<SetupWizardPane, String?, *>, pane: SetupWizardPane, backs: WizardReplyCallBacks) {
        pane.validate(backs)
    }

    /**
     * A null pane means the wizard is just starting.
     */
    override fun next(view: WizardView<SetupWizardPane, String?, *>, pane: SetupWizardPane?, callbacks: WizardPageCallbacks<in SetupWizardPane, in String?>) {
        if (pane == null) {
            welcome(view, callbacks)
            return
        }
        // Read once, before the branch, from the state the current pane has filled in.
        val currentProfile = state.currentProfile
        when (pane.identifier) {
            Page.WELCOME -> {
                chooseOrCreateProfile(view, callbacks)
            }
            Page.CHOOSE_CHILD -> {
                // An existing remote profile ends the choice at once; with none selected, the user
                // goes on to create a new one.
                currentProfile.remoteProfile?.let { profile ->
                    finalizeSession(view, callbacks, profile)
                } ?: run {
                    callbacks.ok(NewProfilePane(view, state, Page.NEW_PROFILE))
                }
            }
            Page.NEW_PROFILE -> {
                // A shared profile needs no child details, so it is finalized at once.
                if (currentProfile.isShared) {
                    finalizeSession(view, callbacks, null)
                } else {
                    callbacks.ok(NewChildPane(view, state, Page.NEW_CHILD))
                }
            }
            Page.NEW_CHILD -> {
                // The new-child pane must have set the child and the gender; addProfile returns
                // the remote profile that finalizeSession then assigns.
                val child = currentProfile.child!!
                assert(currentProfile.remoteProfile == null)
                val profile = state.addProfile(
                        child.name, currentProfile.gender!!, child.birthDate
                )
                finalizeSession(view, callbacks, profile)
            }
            Page.SESSIONS_MAP -> {
                // A set current session means the user picked a session to reassign, so the flow
                // goes back through profile creation for it.
                if (state.currentSession != null) {
                    callbacks.ok(NewProfilePane(view, state, Page.NEW_PROFILE))
                } else {
                    finalize(view, callbacks)
                }
            }
        }
    }

    /**
     * Pane identifiers that next branches on.
     */
    enum class Page {
        WELCOME, CHOOSE_CHILD, NEW_PROFILE, NEW_CHILD, SESSIONS_MAP
    }

    // Convenience methods to ease the boilerplate...

    private fun backendRequest(callbacks: WizardPageCallbacks<in SetupWizardPane, in String?>, endpoint: Endpoint, code: Int, handler: ((BodyReader?) -> Unit)) {
        // Same as the full overload, but the request has no body.
        backendRequest(callbacks, endpoint, code, null, handler)
    }

    /**
     * The handler runs only on an OK status. Every other status is shown through callbacks.error
     * and does not call the handler.
     */
    internal fun backendRequest(
        callbacks: WizardPageCallbacks<in SetupWizardPane, in String?>,
        endpoint: Endpoint,
        code: Int,
        writer: ((BodyWriter) -> Unit)?,
        handler: ((BodyReader?) -> Unit)
    ) {
        _srv.send(endpoint, code, writer) { status, body ->
            when (status) {
                ResponseStatus.OK -> {
                    try {
                        handler(body)
                    } catch (e: IOException) {
                        callbacks.error("unexpected error !", e.message)
                        // Reported first, then rethrown to whoever invoked this reply callback.
                        throw e
                    }
                }
                ResponseStatus.WEB_SERVICE_ERROR -> {
                    // Throws a NullPointerException if the error reply has no body.
                    val error = body?.let { webServiceError(it) }!!
                    callbacks.error("WebService error: " + error.category, error.title)
                }
                else -> {
                    // Any other status uses the body's nullable string as the error detail.
                    callbacks.error("unexpected error !", body?.readNullableString())
                }
            }
        }
    }



}

/**
 * Writes one SETUP/5 profile spec as the service reads it (MessageReader.toRemoteCommand): a tag,
 * 0 reference, 1 shared or 2 new, then that kind's fields.
 */
internal fun profileSpec(w: BodyWriter, spec: ProfileSpec): BodyWriter = when (spec) {
    is ReferenceProfile -> w.writeInt(0).writeString(spec.uuid)
    is com.garvivel.profiles.SharedProfile -> w.writeInt(1).writeString(spec.uuid).writeString(spec.name)
        .writeLocale(spec.locale).writeTimeZone(spec.timeZone)
    is NewProfile -> w.writeInt(2).writeString(spec.uuid).writeString(spec.name).writeEnum(spec.gender)
        .writeLocalDate(spec.birthDate?.let { LocalDate.of(it.year, it.month, it.day) })
        .writeLocale(spec.locale).writeTimeZone(spec.timeZone)
}
