/*
 * Hosts a JavaFX WebView and turns its page events into native dialogs, a title and calls back to
 * the owner. Each page load moves through the engine's load-worker states. SCHEDULED either ends
 * the view or sets a loading title, FAILED sets an error title, and SUCCEEDED shows the page and
 * takes its title. Script alerts and errors go into a queue so that only one dialog is open at a
 * time. Popup windows are redirected to the system browser. Loading the class installs a JVM-wide
 * default HTTPS socket factory built on one embedded certificate.
 */
package com.garvivel.desktop.dashboard.webview

import com.garvivel.a.b.TrustManagers
import com.garvivel.cache.CertificateLoader
import com.garvivel.cache.TextChecks
import com.garvivel.desktop.c.HoverEffects
import com.garvivel.desktop.dashboard.LOG
import com.garvivel.desktop.ui.Alerts
import com.garvivel.desktop.ui.ViewController

import java.awt.Desktop
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.util.LinkedList

import io.netty.handler.codec.http.QueryStringDecoder

import javafx.animation.FadeTransition
import javafx.application.Platform
import javafx.beans.property.ReadOnlyStringProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.concurrent.Worker
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.fxml.FXML
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Alert.AlertType
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogEvent
import javafx.scene.web.PopupFeatures
import javafx.scene.web.PromptData
import javafx.scene.web.WebEngine
import javafx.scene.web.WebErrorEvent
import javafx.scene.web.WebEvent
import javafx.scene.web.WebView
import javafx.util.Callback
import javafx.util.Duration

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.X509TrustManager

/**
 * _delegate is the only way out of the view: it receives the query email when the close host is
 * loaded, or a null email when back is pressed on the first history entry. A null _url means
 * nothing is loaded at start-up.
 */
open class WebViewController(
    private val _delegate: (WebViewParameters) -> Unit,
    private val _url: String?,
    private val _hasBackButton: Boolean
) : ViewController<Parent>("WebView") {
    /**
     * email is null when the view is left with the back button, or when the close URL has no email
     * parameter.
     */
    class WebViewParameters(val email: String?)

    /**
     * A queued dialog request; the title is captured when the event arrives, not when the dialog
     * is shown.
     */
    private class WebAlert(val type: AlertType, val title: String, val message: String)

    @FXML
    private lateinit var buttonPane: Node

    @FXML
    private lateinit var webView: WebView

    /**
     * Does nothing when no home URL was given, so the view stays blank until goTo is called.
     */
    private fun goToHome() {
        if (_url != null) {
            goTo(_url)
        }
    }

    /**
     * @param url The url
     */
    fun goTo(url: String) {
        // Loading the current location again is skipped, so repeated calls do not reload the page
        // or hide the view.
        if (webView.engine.location != url) {
            // The view stays hidden until the state listener sees SUCCEEDED and sets it visible
            // again.
            webView.isVisible = false
            webView.engine.load(url)
        }
    }

    /**
     * Set to "Loading…", the engine's page title or "Network Error", and reused as the title of
     * every dialog the page raises.
     */
    private val _titleProperty = SimpleStringProperty(this, "title")
    fun titleProperty(): ReadOnlyStringProperty {
        return _titleProperty
    }

    /**
     * Created on the first popup request and reused for every later one, so it holds a single
     * state listener.
     */
    private var _desktopBrowser: WebEngine? = null

    @FXML
    private fun initialize() {

        // --- Initialize ---

        val worker = webView.engine.loadWorker
        // The listener is attached before goToHome runs below, so the first load's states are seen
        // too.
        run {
            val property = worker.stateProperty()
            val changeListener =
                ChangeListener { _: ObservableValue<out Worker.State>?, _: Worker.State?, newValue: Worker.State ->
                    if (newValue == Worker.State.SCHEDULED) {
                        // The engine location is read when the load is scheduled, so this is the
                        // URL about to be fetched.
                        val locationUri = URI.create(webView.engine.location)
                        // A load of this host closes the view and hands the query's email back
                        if (("close.dashboard.example" == locationUri.host)) {
                            // Cancelling stops the close URL from being fetched or shown.
                            worker.cancel()
                            val query = QueryStringDecoder(locationUri.rawQuery ?: "", false).parameters()
                            val email = query["email"]?.firstOrNull()
                            _delegate(WebViewParameters(email))
                        } else {
                            onPageLoading(
                                webView
                            )
                        }
                    } else if (newValue == Worker.State.FAILED) {
                        // The view is left hidden here; only the SUCCEEDED branch makes it
                        // visible.
                        _titleProperty.set("Network Error")
                        LOG.warn(
                            "Page load error: {}",
                            webView.engine.location,
                            worker.exception
                        )
                    } else if (newValue == Worker.State.SUCCEEDED) {
                        webView.isVisible = true
                        onPageLoad(
                            webView
                        )
                    }
                }
            property.addListener(changeListener)
        }
        // Script alert() calls and engine errors go through the same queue, so a burst of them
        // opens one dialog after another.
        webView.engine.onAlert =
            EventHandler { event: WebEvent<String> ->
                show(
                    WebAlert(
                        AlertType.INFORMATION,
                        _titleProperty.value,
                        event.data
                    )
                )
            }
        webView.engine.onError =
            EventHandler { event: WebErrorEvent ->
                show(
                    WebAlert(
                        AlertType.ERROR,
                        _titleProperty.value,
                        event.message
                    )
                )
            }
        // This blocks in showAndWait until the user answers; only OK returns true, and closing the
        // dialog gives an empty result, which counts as false.
        webView.engine.confirmHandler =
            Callback { s: String ->
                val alert = Alerts.create(
                    AlertType.CONFIRMATION,
                    _titleProperty.value,
                    s,
                    ButtonType.OK,
                    ButtonType.CANCEL
                )
                val result = alert.showAndWait()
                (result.isPresent && result.get() == ButtonType.OK)
            }
        // Returning the hidden engine instead of a new window makes the popup load there, where
        // the listener below sends it on to the system browser.
        webView.engine.createPopupHandler =
            Callback { _: PopupFeatures ->
                if (_desktopBrowser == null) {
                    _desktopBrowser = WebEngine()
                    run {
                        val property = _desktopBrowser!!.loadWorker.stateProperty()
                        val changeListener =
                            ChangeListener { _: ObservableValue<out Worker.State>?, _: Worker.State?, newValue: Worker.State ->
                                if (newValue == Worker.State.SCHEDULED) {
                                    val location =
                                        _desktopBrowser!!.location
                                    // Only locations accepted by isNotEmpty are sent to the desktop
                                    // browser; anything else stays in the hidden engine and is
                                    // never shown.
                                    if ((location != null && TextChecks.isNotEmpty(location))) {

                                        // Reset back to empty page
                                        _desktopBrowser!!.loadContent("")

                                        // Open external browser
                                        Platform.runLater(Runnable {
                                            // Desktop browsing runs later on the FX thread,
                                            // outside the load-worker callback, and an IOException
                                            // is only logged.
                                            try {
                                                Desktop.getDesktop().browse(URI.create(location))
                                            } catch (ex: IOException) {
                                                LOG.warnWithCause(
                                                    ex,
                                                    "Browsing to popup at location {} failed",
                                                    location
                                                )
                                            }
                                        })
                                    }
                                }
                            }
                        property.addListener(changeListener)
                    }
                }
                _desktopBrowser
            }
        // The script prompt gets its own default value without asking the user.
        webView.engine.promptHandler =
            Callback { arg: PromptData -> arg.defaultValue }
        webView.engine.isJavaScriptEnabled = true
        webView.isContextMenuEnabled = true

        // --- Finish init ---
        goToHome()

        // --- Back button ---
        if (_hasBackButton) {
            // The pane fades from whatever opacity it has at initialization up to fully opaque
            // over 200 ms, and HoverEffects.playOnHover decides when this plays.
            val transition = FadeTransition(Duration.millis(200.0), buttonPane)
            transition.fromValue = buttonPane.opacity
            transition.toValue = 1.0
            HoverEffects.playOnHover(buttonPane, transition)
        } else {
            // Hiding alone would still let the pane be used, so it is also disabled.
            buttonPane.isVisible = false
            buttonPane.isDisable = true
        }
    }

    /**
     * Subclasses may override this; it runs on each scheduled load except the close URL.
     */
    protected open fun onPageLoading(view: WebView) {
        _titleProperty.set("Loading…")
    }

    /**
     * Called only after SUCCEEDED, once the page's title is available.
     */
    protected open fun onPageLoad(view: WebView) {
        _titleProperty.set(view.engine.title)
        LOG.debug("Page load done: {}", view.engine.location)
    }

    // --- Buttons ---
    /**
     * Function called when the user clicks the back button.
     * @param event The event
     */
    @FXML
    private fun back(event: ActionEvent?) {
        // Index 0 means there is no earlier page, so back leaves the view with a null email
        // instead of navigating.
        if (webView.engine.history.currentIndex == 0) {
            _delegate(WebViewParameters(null))
        } else {
            webView.engine.executeScript("history.back()")
        }
    }

    /**
     * The head of the queue is the dialog currently on screen; it is removed only when that dialog
     * is hidden.
     */
    private val _alerts = LinkedList<WebAlert>()
    private fun show(alert: WebAlert) {
        _alerts.offer(alert)
        // A size of 1 after offer means no dialog was open; with three quick alerts, the first
        // shows at once and the other two wait.
        if (_alerts.size == 1) {
            showNext()
        }
    }

    private fun showNext() {
        // peek, not poll, keeps the shown alert at the head so that show sees a non-empty queue
        // and does not open a second dialog.
        val webAlert = _alerts.peek()
        val alert = Alerts.create(webAlert.type, webAlert.title, webAlert.message, ButtonType.OK)
        // When the dialog closes, its entry is dropped and the next one is shown, so the queue
        // drains one dialog at a time.
        alert.onHidden = EventHandler { _: DialogEvent ->
            _alerts.remove()
            if (!_alerts.isEmpty()) {
                showNext()
            }
        }
        alert.show()
    }

    // --- Static ---
    companion object {
        /**
         * Built on first access, which is the init block below, from the single PEM certificate
         * embedded here.
         */
        private val trustManager: X509TrustManager by lazy {
            val certificate =
                CertificateLoader.loadCertificate(
                    ByteArrayInputStream(
                        """-----BEGIN CERTIFICATE-----
MIIDqDCCApCgAwIBAgIJAP7c4wEPyUj/MA0GCSqGSIb3DQEBBQUAMDQxCzAJBgNV
BAYTAkZSMRIwEAYDVQQKDAlEaGlteW90aXMxETAPBgNVBAMMCENlcnRpZ25hMB4X
DTA3MDYyOTE1MTMwNVoXDTI3MDYyOTE1MTMwNVowNDELMAkGA1UEBhMCRlIxEjAQ
BgNVBAoMCURoaW15b3RpczERMA8GA1UEAwwIQ2VydGlnbmEwggEiMA0GCSqGSIb3
DQEBAQUAA4IBDwAwggEKAoIBAQDIaPHJ1tazNHUmgh7stL7qXOEm7RFHYeGifBZ4
QCHkYJ5ayGPhxLGWkv8YbWkj4Sti993iNi+RB7lIzw7sebYs5zRLcAglozyHGxny
gQcPOJAZ0xH+hrTy0V4eHpbNgGzOOzGTtvKg0KmVEn2lmsxryIRWijOp5yIVUxbw
zBfsV1/pogqYCd7jX5xv3EjjhQsVWqa6n6xI4wmy9/Qy3l40vhx4XUJbzg4ij02Q
130yGLMLLGq/jj8UEYkgDncUtT2UCIf3JR7VsmAA7G8qKCVuKj4YYxclPz5EIBb2
JsglrgVKtOdjLPOMFlN+XPsRGgjBRmKfIrjxwo1p3Po6WAbfAgMBAAGjgbwwgbkw
DwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUGu3+QTmQtCRZvgHyUtVF9lo53BEw
ZAYDVR0jBF0wW4AUGu3+QTmQtCRZvgHyUtVF9lo53BGhOKQ2MDQxCzAJBgNVBAYT
AkZSMRIwEAYDVQQKDAlEaGlteW90aXMxETAPBgNVBAMMCENlcnRpZ25hggkA/tzj
AQ/JSP8wDgYDVR0PAQH/BAQDAgEGMBEGCWCGSAGG+EIBAQQEAwIABzANBgkqhkiG
9w0BAQUFAAOCAQEAhQMeknH2Qq/ho2Ge6/PAD/Kl1NqV5ta+aDY9fm4fTIrv0Q8h
bV6lUmPOEvjvKtpv6zf+EwLHyzs+ImvaYS5/1HI93TDhHkxAGYwP15zRgzB7mFnc
fca5DClMoTOi62c6ZYTTluLtdkVwj7Ur3vkj1kluPBS1xp81HlDQwY9qcEQCYsuu
HWhBp6pX6FOqB9IG9tUUBguRA3UsbHK1YZWaDYu5Def131TN3ubY1gkIl2PlwS6w
t0QmwCbAr1UwnjvVNioZBPRcHv/PLLf/0P2HQBHVESO7SMAhqaQoLf0V+LBOK/Qw
WyH8EZE0vkHve52Xdf+XlcCWWC/qu0bXu+TZLg==
-----END CERTIFICATE-----""".toByteArray(Charsets.UTF_8)
                    )
                )
            TrustManagers.trustManagerFor(
                listOf(certificate),
                true
            )
        }

        /**
         * Runs once, when the class is first loaded, and replaces the default socket factory for
         * every HttpsURLConnection in the JVM; on any of the three caught exceptions it only logs,
         * and the default is left unchanged.
         */
        init {
            try {
                HttpsURLConnection.setDefaultSSLSocketFactory(TrustManagers.sslContextFor(trustManager).socketFactory)
            } catch (e: IOException) {
                LOG.warnWithCause(e, "SSL Context initialization failed")
            } catch (e: KeyStoreException) {
                LOG.warnWithCause(e, "SSL Context initialization failed")
            } catch (e: KeyManagementException) {
                LOG.warnWithCause(e, "SSL Context initialization failed")
            }
        }
    }
}
