/*
 * Drives a login form: the connect button is enabled only while both fields hold non-blank text,
 * and a click sends the credentials as a SETUP request whose status becomes either the dashboard
 * setup screen or an alert. The whole view is disabled while a request is pending and re-enabled
 * by whichever reply handler runs, each on the JavaFX thread through Platform.runLater. Subclasses
 * supply the subscription, lost email, lost password and privacy policy actions, and can open
 * pages through browse, whose completion refills the email field. The locked-account alert leads
 * into lostPassword.
 */
package com.garvivel.desktop.dashboard.login

import com.garvivel.a.a.L10n
import com.garvivel.net.http.ErrorCode
import com.garvivel.messaging.MessageWriter as BodyWriter
import com.garvivel.messaging.RequestType as Service
import com.garvivel.messaging.ReportCode as Status
import com.garvivel.net.report.model.LicenseCategory as LicenseStatus
import com.garvivel.net.report.model.LicenseStatus as LicenseType
import com.garvivel.net.report.model.LicenseReport as LoginReply
import com.garvivel.net.report.model.LocalizedText as LoginRequest
import com.garvivel.net.report.model.WebServiceError
import com.garvivel.desktop.admin.model.loginReply
import com.garvivel.desktop.admin.model.loginRequest
import com.garvivel.desktop.admin.model.webServiceError
import com.garvivel.desktop.dashboard.Dashboard
import com.garvivel.desktop.dashboard.RSRC
import com.garvivel.desktop.dashboard.webview.WebViewController
import com.garvivel.desktop.ui.Alerts
import com.garvivel.desktop.ui.ViewController
import com.garvivel.desktop.ui.fxid

import java.io.IOException
import java.net.URL
import java.util.Locale
import java.util.ResourceBundle

import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.Parent
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.TextField

import proguard.annotation.KeepName

/**
 * Base controller of the login view.
 */
abstract class BaseLoginController(private val dashboard: Dashboard, private val _email: String?, private val _browser: (String, (WebViewController.WebViewParameters) -> Unit) -> Unit) : ViewController<Parent>("Login"), Initializable {

    /**
     * Each control is resolved through the fxid delegate; KeepName on the getter keeps its name
     * unchanged when the build shrinks names.
     */
    @get:KeepName
    private val emailField: TextField by fxid()

    @get:KeepName
    private val passwordField: TextField by fxid()

    @get:KeepName
    private val connectButton: Button by fxid()


    /**
     * @see Initializable.initialize
     */
    override fun initialize(url: URL?, bundle: ResourceBundle?) {
        // Deferred to a later FX pulse so focus is requested after initialization returns; with a
        // preset email the cursor lands on the password, otherwise on the email field.
        Platform.runLater {
            if (!_email.isNullOrEmpty()) {
                emailField.text = _email
                passwordField.requestFocus()
            } else {
                emailField.requestFocus()
            }
        }

        // Any edit to either field recomputes the button state, including the programmatic fill of
        // the preset email.
        emailField.textProperty().addListener { _, _, _ ->
            onTextChange()
        }

        passwordField.textProperty().addListener { _, _, _ ->
            onTextChange()
        }

        // Sets the starting state before any edit, so with both fields empty the button begins
        // disabled.
        onTextChange()
    }

    /**
     * Called when a field has changed. Check if we can enable the connect button
     */
    private fun onTextChange() {
        val email = emailField.text
        val password = passwordField.text
        // Example: email "a@b" with password "   " is blank, so the button stays disabled until a
        // non-space character is typed.
        connectButton.isDisable = email.isNullOrBlank() || password.isNullOrBlank()
    }

    /**
     * Called by FXML if we push the Connect button
     */
    @FXML
    private fun connect(event: ActionEvent) {
        val email = emailField.text
        val password = passwordField.text
        val locale = Locale.getDefault()

        // The button is disabled while either text is null or blank, so these non-null assertions
        // hold for clicks on it.
        val request = LoginRequest(
                key = email!!,
                value = password!!,
                locale = locale
        )

        // Blocks a second submission while waiting; every branch of the reply callback re-enables
        // the view.
        view.isDisable = true

        val dashboardServer = dashboard.server!!

        // Each branch decodes what it needs, then hands UI work to Platform.runLater so alerts and
        // scene changes run on the JavaFX application thread.
        dashboardServer.send(Service.SETUP, 1, BodyWriter::loginRequest, request) { result, body ->
            when (result) {
                Status.OK -> {
                    // The body is decoded before switching threads, so only the parsed reply
                    // reaches the UI code.
                    val reply = loginReply(body ?: throw IOException("Missing body"))
                    Platform.runLater {
                        onReply(reply)
                    }
                }
                Status.WEB_SERVICE_ERROR -> {
                    val error = webServiceError(body ?: throw IOException("Missing body"))
                    Platform.runLater {
                        onError(request, error)
                    }
                }
                else -> {
                    Platform.runLater {
                        onError(result)
                    }
                }
            }
        }
    }

    /**
     * Called on CONNECT success.
     */
    private fun onReply(reply: LoginReply) {
        view.isDisable = false

        // Enum constants are compared by identity. An invalid expired trial gets a warning, any
        // other invalid license an error, and every other kind opens the setup screen.
        if (reply.license.kind === LicenseStatus.INVALID) {
            // Invalid license
            if (reply.license.type === LicenseType.TRIAL && reply.license.isExpired) {
                showAlert(Alert.AlertType.WARNING,
                        L10n.translate(RSRC, "Période d’essai expirée"),
                        L10n.translate(RSRC, "Votre période d’essai gratuite de Garvivel Digital Coach est à présent terminée.\n") + L10n.translate(RSRC, "Que souhaitez-vous faire ?"))
            } else {
                showAlert(Alert.AlertType.ERROR,
                        L10n.translate(RSRC, "Invalid license"),
                        L10n.translate(RSRC, "Your license is no longer valid"))
            }
        } else {
            dashboard.showSetup(reply.isChanged, reply.items)
        }
    }

    /**
     * Called on CONNECT error.
     */
    private fun onError(request: LoginRequest, err: WebServiceError) {
        view.isDisable = false

        // Maps each known error category to its own alert; unknown categories fall through to a
        // generic message showing the error.
        when (err.category) {
            ErrorCode.INVALID_EMAIL -> showAlert(Alert.AlertType.ERROR,
                    L10n.translate(RSRC, "Compte parent non reconnu."),
                    L10n.translate(RSRC, "Vérifiez votre email ou cliquez sur «\u00a0Inscrivez-vous dès maintenant\u00a0»"))
            ErrorCode.INVALID_PASSWORD -> {
                showAlert(Alert.AlertType.ERROR,
                        L10n.translate(RSRC, "Mot de passe incorrect"),
                        L10n.translate(RSRC, "Merci de vérifier votre mot de passe."))
                // After the alert closes, focus returns to the password with its text selected, so
                // typing replaces the wrong password.
                passwordField.requestFocus()
                passwordField.selectAll()
            }
            ErrorCode.DEVICE_LIMIT_REACHED -> showAlert(Alert.AlertType.ERROR,
                    L10n.translate(RSRC, "Nombre maximal d’appareils atteint avec votre compte."),
                    L10n.translate(RSRC, "Supprimez un appareil dans la gestion des licenses."))
            // The subtitle "trial" is turned into the isTrial flag passed along with the original
            // request.
            ErrorCode.INACTIVE_ACCOUNT -> onInactiveAccount(request, "trial" == err.subtitle)
            ErrorCode.ACCOUNT_LOCKED -> {
                // The custom button carries OK_DONE so it can be told apart from the Close button.
                val buttonTypeOne = ButtonType(L10n.translate(RSRC, "Changer de mot de passe"), ButtonBar.ButtonData.OK_DONE)

                val alert = Alerts.create(Alert.AlertType.ERROR,
                        L10n.translate(RSRC, "Votre compte Garvivel a été verrouillé"),
                        L10n.translate(RSRC, "Un nombre important de tentative d\u02bcauthentification sur votre compte avec le mauvais mot de passe on été détecté.\n\nVous devez changer de mot de passe pour déverrouiller votre compte."),
                        buttonTypeOne, ButtonType.CLOSE
                )

                prepareAlert(alert)

                // showAndWait blocks until the alert closes; only the change-password button
                // triggers lostPassword, while Close or dismissing the window does nothing.
                alert.showAndWait().filter { it == buttonTypeOne }.ifPresent { lostPassword() }

            }

            else -> showAlert(Alert.AlertType.ERROR,
                    "Unexpected error",
                    "Something is wrong: $err")
        }
    }

    /**
     * Called when the server answers with an unexpected status.
     */
    private fun onError(result: Status) {
        view.isDisable = false

        showAlert(Alert.AlertType.ERROR,
                "Unexpected error",
                "Something is wrong: $result")
    }

    /**
     * Called by [onError] if we get an [ErrorCode.INACTIVE_ACCOUNT]
     */
    private fun onInactiveAccount(request: LoginRequest, isTrial: Boolean) {


        val alert = Alerts.create(Alert.AlertType.WARNING,
                L10n.translate(RSRC, "Votre compte n\'a pas encore été activé."),
                L10n.translate(RSRC, "Vous disposez bien d’un compte Premium pour le service Garvivel Digital Coach, mais vous ne pouvez pas utiliser le service tant que vous n’avez pas validé votre e-mail parent."),
                ButtonType(L10n.translate(RSRC, "Resend Activation Email"), ButtonBar.ButtonData.OK_DONE),
                ButtonType.CANCEL)

        prepareAlert(alert)


        val answer = alert.showAndWait()

        // Only the resend button carries OK_DONE; Cancel or closing the window leaves the view
        // enabled, as the caller already re-enabled it.
        if (answer.isPresent && answer.get().buttonData === ButtonBar.ButtonData.OK_DONE) {

            // Disabled again for the resend request; each branch below re-enables it.
            view.isDisable = true

            val dashboardServer = dashboard.server!!

            // Reuses the login request from the failed attempt, so the activation email goes to
            // the address that was typed.
            dashboardServer.send(Service.SETUP, 7, BodyWriter::loginRequest, request) { result, body ->
                when (result) {
                    Status.OK -> Platform.runLater {
                        view.isDisable = false
                        showAlert(Alert.AlertType.INFORMATION,
                                String.format(L10n.translate(RSRC, "Email send to %s"), request.key),
                                L10n.translate(RSRC, "Check your mailbox!"))
                    }
                    Status.WEB_SERVICE_ERROR -> {
                        webServiceError(body ?: throw IOException("Missing body"))

                        // A web-service error here re-enables the view without showing a message.
                        Platform.runLater { view.isDisable = false }
                    }
                    else -> Platform.runLater {
                        onError(result)
                    }
                }
            }
        }
    }

    /**
     * Called when the browser is done. Pre-fills the email field if one was returned.
     */
    private fun onBrowserDone(parameters: WebViewController.WebViewParameters) {
        // Mirrors initialize: a returned email fills the field and moves focus to the password,
        // otherwise the email field takes focus.
        if (!parameters.email.isNullOrBlank()) {
            emailField.text = parameters.email
            passwordField.requestFocus()
        } else {
            emailField.requestFocus()
        }
    }

    /**
     * Opens the given url in the browser.
     */
    protected fun browse(url: String) {
        // The browser function receives the URL and a completion callback; when it calls that
        // callback decides when onBrowserDone runs.
        _browser(url) { onBrowserDone(it) }
    }

    /**
     * Called by FXML on the subscription action.
     */
    @FXML
    private fun subscribe(event: ActionEvent) {
        // Each FXML handler drops the event and delegates to the abstract action, so subclasses
        // implement plain methods without FXML wiring.
        subscribe()
    }

    /**
     * Called by FXML on the lost email action.
     */
    @FXML
    private fun lostEmail(event: ActionEvent) {
        lostEmail()
    }

    /**
     * Called by FXML on the lost password action.
     */
    @FXML
    private fun lostPassword(event: ActionEvent) {
        lostPassword()
    }

    /**
     * Called by FXML on the privacy policy action.
     */
    @FXML
    private fun privacyPolicy(event: ActionEvent) {
        privacyPolicy()
    }

    /**
     * Handles the subscription action.
     */
    protected abstract fun subscribe()

    /**
     * Handles the lost email action.
     */
    protected abstract fun lostEmail()

    /**
     * Handles the lost password action.
     */
    protected abstract fun lostPassword()

    /**
     * Handles the privacy policy action.
     */
    protected abstract fun privacyPolicy()
}
