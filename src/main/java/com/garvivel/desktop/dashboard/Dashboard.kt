/*
 * Runs the JavaFX desktop front end that connects to a local dashboard service and decides which
 * screen to show. start builds the main window and a DashboardServer, wires its notification,
 * state and retry-count listeners, then starts it. Retry count 1 opens a progress dialog and count
 * 30 gives up. On CONNECTED a SETUP request is sent, and its reply is read into a SetupResponse
 * and handled on the FX thread to pick login, admin home, upsell or setup. The shared license and
 * _mainWindow fields carry state between these paths, and notifications can replace the license or
 * bring a window forward.
 */
package com.garvivel.desktop.dashboard

import com.garvivel.a.a.L10n
import com.garvivel.cache.TextChecks as StringHelpers
import com.garvivel.cache.LoggerWrapper
import com.garvivel.cache.NamedCount as ServerVersion
import com.garvivel.profiles.ProfileListItem
import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.LicenseStatus
import com.garvivel.desktop.a.a.e as LicenseParser
import com.garvivel.net.report.model.ActivationInfo as SetupResponse
import com.garvivel.messaging.MessageReader as MessageBody
import com.garvivel.messaging.NotificationType
import com.garvivel.messaging.ReportCode as ResponseStatus
import com.garvivel.messaging.RequestType
import com.garvivel.desktop.c.OSBridge
import com.garvivel.desktop.dashboard.about.AboutController
import com.garvivel.desktop.dashboard.login.LoginController
import com.garvivel.desktop.dashboard.net.DashboardServer
import com.garvivel.desktop.dashboard.setup.SetupWizard
import com.garvivel.desktop.dashboard.webview.AdminWebViewController
import com.garvivel.desktop.dashboard.webview.WebViewController
import com.garvivel.desktop.ui.Alerts
import com.garvivel.desktop.ui.MainView
import com.garvivel.desktop.ui.ProgressController
import com.garvivel.desktop.ui.ViewController

import java.awt.Desktop
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLEncoder
import java.util.ResourceBundle

import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.application.Application
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.stage.Modality
import javafx.stage.Stage
import javafx.stage.StageStyle
import javafx.util.Duration

import kotlin.jvm.JvmStatic

import proguard.annotation.KeepApplication

/**
 * Top-level logger used for connection-state debug output and for encoding and notification
 * warnings.
 */
val LOG: LoggerWrapper = LoggerWrapper.getLogger("com.xooloodashboard")

/**
 * Bundle named after this package plus ".Messages"; every L10n.translate call below receives it
 * together with the source text.
 */
val RSRC: ResourceBundle = ResourceBundle.getBundle(Dashboard::class.java.getPackage().name + ".Messages")

/**
 * Server callbacks that touch windows are routed through Platform.runLater before reaching UI
 * code.
 */
@KeepApplication
class Dashboard : Application() {
    // Taken from the latest setup reply or LICENSE_STATUS notification. It stays null until the
    // first setup reply, so isStarted tells a first startup apart from a reconnect.
    var license: License? = null
        private set
    // Taken from the setup reply and handed to AboutController only when that dialog is first
    // created; later values do not reach an existing dialog.
    private var _srvVersion: ServerVersion? = null
    private var productIdentifier: String? = null
    // Window currently treated as the main one: the startup stage at first, the admin stage after
    // showHome, and the main view's own window again after showView swaps back. It is set in
    // start, so reading it earlier throws.
    internal lateinit var _mainWindow: Stage
    private var _mainView: MainView? = null
    private var _about: AboutController? = null
    // Controller whose view fills the main view; browse saves it so the web flow can restore it.
    private var _ctrl: ViewController<*>? = null
    // Created on first showAdminHome; it sends RESYNC every minute while the admin window is
    // showing.
    internal var _syncTimer: Timeline? = null
    // Decorated admin stage, 1024x768 with an 800x600 minimum, created on first access. The Lazy
    // object is kept so handleNotification can test isInitialized without creating the window.
    private val _adminWindowLazy = lazy {
        OSBridge.current()
            .init(Stage(StageStyle.DECORATED))
            .apply {
                minWidth = 800.0
                width = 1024.0
                minHeight = 600.0
                height = 768.0
            }
    }
    internal val _adminWindow: Stage by _adminWindowLazy
    // Built on first use; the lambda passed to it only hides the admin window, so the stage and
    // its scene can be shown again.
    private val _adminCtrl by lazy {
        AdminWebViewController(
            this,
            { _adminWindow.hide() },
            null,
            false
        )
    }
    // Null when no dialog is open; closeProgress resets it so the next connection attempt builds a
    // new dialog.
    private var _progress: ProgressController? = null

    // Created in start; later methods use !! and so assume start has already run.
    var server: DashboardServer? = null
        private set

    private val isStarted: Boolean
        get() = license != null

    // The main view and window are built before the listeners are registered because the listeners
    // call into them. The listeners are attached before server.start so that changes fired by
    // start are seen.
    override fun start(stage: Stage) {
        _mainView = MainView(null)
        _mainWindow = OSBridge.current().init(stage).apply {
            minWidth = 800.0
            minHeight = 600.0
            // The scene takes the window minimums, 800x600, as its initial size.
            scene = Scene(_mainView!!.view, minWidth, minHeight)
        }

        server = DashboardServer()
        server!!.setNotificationHandler { type: NotificationType, body: MessageBody? ->
            handleNotification(
                type,
                body
            )
        }
        server!!.stateProperty.addListener { _, _, newValue: DashboardServer.State -> onStateChange(newValue) }
        server!!.retryCountProperty.addListener { _, _, newValue: Number -> onRetryCountChange(newValue) }
        server!!.start()
    }

    @FXML
    private fun about() {
        // Created once and reused, so it keeps the version known when it was first opened.
        if (_about == null) _about = AboutController(_mainWindow, _srvVersion)
        _about!!.show()
    }

    override fun stop() {
        server!!.stop()
    }

    // Only CONNECTED triggers action, the SETUP request; every other state is only logged.
    internal fun onStateChange(state: DashboardServer.State) {
        LOG.debug("Connection state: {}", state)
        if (state === DashboardServer.State.CONNECTED) onConnected()
        else if (state === DashboardServer.State.CONNECTING);
    }

    // At 1 the first attempt is underway and the progress dialog opens; at 30 the app gives up
    // with a visible error and exits. Counts in between leave the dialog as it is.
    internal fun onRetryCountChange(number: Number) {
        if (number.toInt() == 1) onConnecting()
        else if (number.toInt() == 30) onConnectionError(false)
    }

    private fun onConnecting() {
        if (_progress == null) {
            // the owner window has to be realized once before it can own the progress dialog
            if (!_mainWindow.isShowing) {
                _mainWindow.show()
                _mainWindow.hide()
            }
            // Cancelling takes the quiet error path: the server stops and the app exits without an
            // alert.
            _progress = ProgressController(_mainWindow).also {
                it.setOnCancel { onConnectionError(true) }
            }
        }
        // Disabled while connecting; onConnected(setup) enables it again.
        _mainView!!.view.isDisable = true
        with(_progress!!) {
            // With a license already known this is a lost connection and cancel reads "quit";
            // otherwise startup texts are shown with the standard Cancel label.
            if (isStarted) {
                titleProperty().set(L10n.translate(RSRC, "Connexion perdue"))
                messageProperty().set(L10n.translate(RSRC, "Reconnexion au service en cours…"))
                cancelLabelProperty().set(L10n.translate(RSRC, "Quitter"))
            } else {
                titleProperty().set(L10n.translate(RSRC, "Démarrage de l\u02bcapplication"))
                messageProperty().set(L10n.translate(RSRC, "Connexion au service…"))
                cancelLabelProperty().set(ButtonType.CANCEL.text)
            }
            open()
        }
    }

    private fun onConnected() {
        // Reply fields are read in a fixed order (string, then string and int for the version,
        // then the license, a boolean and a nullable string) that must match what the service
        // writes. Only the UI step is posted to the FX thread, and any non-OK status goes to
        // handleError.
        server!!.send(RequestType.SETUP, 0) { status: ResponseStatus, body: MessageBody? ->
            if (status == ResponseStatus.OK) {
                if (body != null) {
                    val setupResponse = SetupResponse(
                        body.readString(),
                        ServerVersion(body.readString(), body.readInt()),
                        LicenseParser.a(body),
                        body.readBoolean(),
                        body.readNullableString()
                    )
                    Platform.runLater { onConnected(setupResponse) }
                } else throw IOException("invalid response")
            } else {
                handleError(status)
            }
        }
    }

    // The server is stopped and the dialog closed before any alert. quiet skips the alert, as on
    // user cancel. The alert is window-modal over the main window only once started; before that
    // it has no owner. Every path ends in Platform.exit.
    private fun onConnectionError(quiet: Boolean) {
        server!!.stop()
        closeProgress()
        if (!quiet) {
            val alert = Alerts.create(
                Alert.AlertType.ERROR, L10n.translate(
                    RSRC,
                    "Démarrage de l\u02bcapplication impossible"
                ), L10n.translate(
                    RSRC,
                    "Verify that the service is running and no security software is interfering."
                ), ButtonType(L10n.translate(RSRC, "Quitter"), ButtonBar.ButtonData.OK_DONE)
            )
            if (isStarted) {
                alert.title = L10n.translate(RSRC, "Échec de connexion au service.")
                alert.initOwner(_mainWindow)
                alert.initModality(Modality.WINDOW_MODAL)
            }
            alert.showAndWait()
        }
        Platform.exit()
    }

    internal fun showView(controller: ViewController<*>) {
        _ctrl = controller
        _mainView!!.setContent(_ctrl!!.view)
        // After showHome the main view's own window is closed: bring it back in place of the
        // admin window.
        val stage = _mainView!!.view.scene.window as Stage
        // Identity check: when both are the same stage, no window is hidden or shown.
        if (_mainWindow !== stage) {
            _mainWindow.hide()
            _mainWindow = stage
            stage.show()
        }
    }

    fun showUpSell(str: String?) {
        var url = L10n.translate(RSRC, "https://parents.garvivel.com/")
        // The email is appended only when StringHelpers.isNotEmpty accepts it. If encoding fails, the base
        // URL is opened unchanged.
        if (str != null && StringHelpers.isNotEmpty(str)) {
            try {
                url += "?email=" + URLEncoder.encode(str, "UTF-8")
            } catch (ex: UnsupportedEncodingException) {
                LOG.warn("failed to encode URL")
            }

        }
        Desktop.getDesktop()
            .browse(URI.create(url))
        showLogin(str)
    }

    // The wizard callback either exits or opens home with firstStart true, which selects the
    // tutorial page.
    fun showSetup(firstInstall: Boolean, profiles: List<ProfileListItem>?) {
        showView(SetupWizard(
            server!!,
            firstInstall,
            profiles
        ) { profileName: String?, exit: Boolean ->
            if (exit) Platform.exit() else showHome(
                profileName,
                true
            )
        })
    }

    // The admin window is shown before the startup window closes. _mainWindow then points at the
    // admin stage, so a later showView sees a different window and swaps back.
    internal fun showHome(profileName: String?, firstStart: Boolean = false) {
        showAdminHome(profileName, firstStart)
        _mainWindow.close()
        _mainWindow = _adminWindow
    }

    // Starts from the base page, or the tutorial page when firstStart is set and its translation
    // is not blank, then appends the license email. Example: first start with x@y gives the
    // tutorial page plus "?email=x%40y".
    fun showAdminHome(profileName: String?, firstStart: Boolean) {
        var url = L10n.translate(RSRC, "https://parents.garvivel.com/")
        if (firstStart) {
            val url0 = L10n.translate(RSRC, "https://www.garvivel.com/fr/tutoriel-parent/")
            if (!url0.isBlank()) url = url0
        }
        if (license != null) {
            val email = license!!.email
            if (email != null && StringHelpers.isNotEmpty(email))
                try {
                    url += "?email=" + URLEncoder.encode(email, "UTF-8")
                } catch (ex: UnsupportedEncodingException) {
                    LOG.warn("failed to encode URL")
                }

        }
        if (_syncTimer == null) {
            _syncTimer = Timeline(KeyFrame(Duration.minutes(1.0), {
                server!!.notify(
                    NotificationType.RESYNC,
                    null
                )
            }))
            // With a one-minute frame this count repeats for the life of the app in practice.
            _syncTimer!!.cycleCount = Int.MAX_VALUE
        }
        // The scene is attached once at the stage's current size; later calls reuse it and only
        // navigate.
        if (_adminWindow.scene == null) {
            _adminWindow.scene = Scene(
                _adminCtrl.view,
                _adminWindow.width, _adminWindow.height
            )
            _adminWindow.centerOnScreen()
        }
        _adminCtrl.goTo(url)
        // When the window goes from hidden to showing, the timer restarts from zero, so the first
        // RESYNC comes one minute after showing. Hiding stops it. The listener is attached before
        // show() below, so the first showing also starts the timer.
        _adminWindow.showingProperty().addListener { _, oldValue, newValue ->
            if (newValue && !oldValue!!) _syncTimer!!.apply {
                jumpTo(Duration(0.0))
                play()
            }
            else if (!newValue && oldValue!!) _syncTimer!!.stop()
        }
        if (!_adminWindow.isShowing) _adminWindow.show()
        else _adminWindow.toFront()
    }

    // Checks run in order: an undefined license goes to login, an active setup opens home with the
    // token as profile name, an expired license opens upsell, and anything else runs setup as a
    // non-first install. After showHome, _mainWindow is the admin stage, so the final show or
    // toFront acts on it.
    internal fun onConnected(setup: SetupResponse) {
        closeProgress()
        license = setup.license
        _srvVersion = setup.origin
        productIdentifier = setup.key
        if (setup.license.type === LicenseStatus.UNDEFINED) showLogin()
        else if (setup.isActive) showHome(setup.token, false)
        else if (setup.license.isExpired) showUpSell(setup.license.email) else showSetup(false, null)
        _mainView!!.view.isDisable = false
        if (_mainWindow.isShowing) _mainWindow.toFront()
        else {
            _mainWindow.centerOnScreen()
            _mainWindow.show()
        }
    }

    // Swaps in a web view with the window title bound to the page title. When the view finishes,
    // its callback unbinds the title, restores the previous controller and then forwards the
    // parameters to the caller.
    internal fun browse(url: String, callback: (WebViewController.WebViewParameters) -> Unit) {
        val previousCtrl = _ctrl
        val ctrl = WebViewController({ parameters: WebViewController.WebViewParameters ->
            _mainWindow.titleProperty().unbind()
            showView(previousCtrl!!)
            callback(parameters)
        }, url, true)
        _mainWindow.titleProperty().bind(ctrl.titleProperty())
        showView(ctrl)
    }

    // Does nothing when no dialog is open, so success and error paths can both call it.
    private fun closeProgress() {
        if (_progress != null) {
            _progress!!.close()
            _progress = null
        }
    }

    // UI work is posted with runLater. For LICENSE_STATUS, a null body or an IOException during
    // reading is logged and dropped. CONSOLE_REOPEN activates the admin window only if it already
    // exists and is showing, and otherwise the main window. Other types are ignored.
    internal fun handleNotification(type: NotificationType, body: MessageBody?) {
        when (type) {
            NotificationType.LICENSE_STATUS -> try {
                if (body == null) throw IOException("Invalid body")
                val license = LicenseParser.a(body)
                Platform.runLater { handleLicenseChange(license) }
            } catch (ex: IOException) {
                LOG.warn("Invalid license notification", ex)
            }

            NotificationType.CONSOLE_REOPEN -> Platform.runLater {
                OSBridge.current().activate(
                    if (_adminWindowLazy.isInitialized() && _adminWindow.isShowing) {
                        _adminWindow
                    } else {
                        _mainWindow
                    }
                )
            }
            else -> {
            }
        }
    }

    // Only an UNDEFINED license switches to login; other changes affect only later isStarted
    // checks and email lookups.
    private fun handleLicenseChange(license: License) {
        this.license = license
        if (license.type === LicenseStatus.UNDEFINED) showLogin()
    }

    // Any non-OK status ends the application; the status value is not inspected.
    internal fun handleError(status: ResponseStatus) {
        Platform.exit()
    }

    // The login controller receives a lambda that routes its web flows through browse, so each
    // flow returns to the login view.
    internal fun showLogin(email: String? = null) {
        showView(LoginController(this, email)
        { url: String, callback: (WebViewController.WebViewParameters) -> Unit ->
            browse(
                url,
                callback
            )
        })
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Lets HttpURLConnection send headers the JDK normally restricts; it is set before
            // launch so it applies before any connection is made.
            System.setProperty("sun.net.http.allowRestrictedHeaders", "true")
            Application.launch(Dashboard::class.java, *args)
        }
    }
}
