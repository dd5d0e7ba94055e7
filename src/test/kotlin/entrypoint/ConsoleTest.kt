package entrypoint

import com.garvivel.a.a.L10n
import com.garvivel.desktop.dashboard.Dashboard
import com.garvivel.desktop.dashboard.RSRC
import com.garvivel.desktop.dashboard.net.DashboardServer
import com.garvivel.desktop.ui.MultiPaneView
import com.garvivel.desktop.ui.ViewController
import com.garvivel.messaging.MessageConnection
import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.NotificationDispatcher
import com.garvivel.messaging.NotificationType
import com.garvivel.messaging.ReportCode
import com.garvivel.messaging.RequestType
import com.garvivel.messaging.Responder
import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.LicenseStatus
import javafx.animation.Animation
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.DialogPane
import javafx.scene.control.Hyperlink
import javafx.scene.control.TextField
import javafx.scene.layout.StackPane
import javafx.scene.web.WebView
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.Timeout
import java.io.File
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import webservice.WebService

/** The console (headless, Monocle) against the service in-process: one console through its jobs, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
@Timeout(60)
class ConsoleTest {

    @Test
    @Order(1)
    fun connectsOnceTheServiceIsUp() {
        // The console starts before the service, so it goes through its retries.
        fx { console.start(Stage()) }
        // the service is down: the console retries each second behind its progress dialog
        until { console.server!!.retryCountProperty.get() >= 2 }
        // Only the progress dialog shows while connecting.
        assertTrue(fx { !console._mainWindow.isShowing && Window.getWindows().any { it.isShowing } })
        server = thread { Service.main(arrayOf()) }
        until { console.server!!.state == DashboardServer.State.CONNECTED && console._mainWindow.isShowing }
        // Once connected, the progress dialog has closed and only the main window shows.
        assertEquals(1, fx { Window.getWindows().count { it.isShowing } })
    }

    @Test
    @Order(2)
    fun noLicenceRoutesToTheLogin() {
        until { find("#emailField") != null }
        // With no stored licence the type is UNDEFINED.
        assertEquals(LicenseStatus.UNDEFINED, console.license!!.type)
    }

    @Test
    @Order(3)
    fun signInShowsTheAlertForTheServersCode() {
        fx {
            (find("#emailField") as TextField).text = "parent@example.org"
            (find("#passwordField") as TextField).text = "pw"
            (find("#connectButton") as Button).fire()
        }
        // the licence server's stand-in refuses an inactive account: its alert offers to resend the activation mail
        val inactive = dialog(L10n.translate(RSRC, "Votre compte n\'a pas encore été activé."))
        // The OK_DONE button of this alert is the one that resends the activation mail.
        fx { (inactive.lookupButton(inactive.buttonTypes.first { it.buttonData == ButtonBar.ButtonData.OK_DONE }) as Button).fire() }
        val sent = dialog(String.format(L10n.translate(RSRC, "Email send to %s"), "parent@example.org"))
        fx { (sent.lookupButton(sent.buttonTypes.single()) as Button).fire() }
        // The form is enabled again once the sign-in has ended.
        until { !find("#emailField")!!.isDisabled }
    }

    @Test
    @Order(4)
    fun licenceLossShowsTheLoginAndReopenBringsTheWindowToFront() {
        // a link of the login view opens in the window's web view
        fx { (find(".hyperlink") as Hyperlink).fire() }
        until { find("#webView") != null }
        val licences = Service.getSyncService(Service.getInstance())!!.licenseStore
        licences.setLicense(License(LicenseStatus.PREMIUM, "parent@example.org", false, Long.MAX_VALUE, false))
        until { console.license?.type == LicenseStatus.PREMIUM }
        // Clearing the stored licence sends the console back to its login.
        licences.clearLicense()
        until { find("#emailField") != null }

        // The window is iconified so that the reopen shows as isIconified turning false.
        fx { console._mainWindow.isIconified = true }
        // a second console of the same session is refused, and the first is brought to the front
        val second = object : NotificationDispatcher() {
            override fun onNotification(type: NotificationType, reader: MessageReader?) {}
            override fun handleRequest(type: RequestType, subtype: Int, reader: MessageReader?, responder: Responder<ReportCode>?) {}
        }
        val connection = MessageConnection(SocketChannel.open(InetSocketAddress("127.0.0.1", 3800)))
        connection.handler = second
        thread(isDaemon = true) { runCatching { connection.serve(null) } }
        val reply = CompletableFuture<ReportCode?>()
        // The session request carries the same user name as the console's own session.
        second.send(RequestType.SESSION, 0, { it.writeString(System.getProperty("user.name")) }, { code, _ -> reply.complete(code) })
        assertEquals(ReportCode.SESSION_ALREADY_EXIST, reply.get(10, TimeUnit.SECONDS))
        until { !console._mainWindow.isIconified }
        connection.close()
    }

    @Test
    @Order(5)
    fun setupWizardCreatesAChildBehindAStoredLicence() {
        // what a sign-in stores, written through the service's own store; the service restarts and the console reconnects
        Service.getSyncService(Service.getInstance())!!.licenseStore.run {
            authToken = "test-token"
            setLicense(License(LicenseStatus.PREMIUM, "parent@example.org", false, Long.MAX_VALUE, false))
        }
        Service.windowsService(arrayOf("stop"))
        server.join(15000)
        // The test waits until the console has seen the drop before a new service starts, so it
        // reconnects to the new one.
        until { console.server!!.state == DashboardServer.State.CONNECTING }
        server = thread { Service.main(arrayOf()) }
        // no profile yet on the account: a new child, then the sessions map if this host has several users
        press("#boyButton")
        fx { (find("#nameField") as TextField).text = "Kid" }
        press("#defaultButton")
        until { find("#sessionsView") != null || find("#webView") != null }
        // The sessions view shows only on a host with several users.
        if (fx { find("#sessionsView") != null }) press("#defaultButton")
        until { find("#webView") != null }
        // the service now has a profile: it reports itself configured
        assertTrue(Service.getSyncService(Service.getInstance())!!.isIdle())
    }

    @Test
    @Order(6)
    fun adminHomeResyncsAndBridgesThePortal() {
        // the parents' portal in its own window: RESYNC each minute while it shows, and the page sees window.dashboard
        assertEquals(Animation.Status.RUNNING, fx { console._syncTimer!!.status })
        assertEquals(true, fx { (find("#webView") as WebView).engine.executeScript("window.dashboard.isPremium()") })
    }

    @Test
    @Order(7)
    fun reconnectToAnUnconfiguredServiceShowsTheWizardAfterTheHome() {
        // the service comes back without its profiles: the setup wizard shows in the console's own window again
        Service.windowsService(arrayOf("stop"))
        server.join(15000)
        until { console.server!!.state == DashboardServer.State.CONNECTING }
        // The profiles are deleted while the service is down, so it restarts unconfigured.
        File("service/profiles").deleteRecursively()
        server = thread { Service.main(arrayOf()) }
        until { find("#_content") != null && console._mainWindow.isShowing }
    }

    @Test
    @Order(8)
    fun aPaneSetDuringATransitionIsTheOneShown() {
        val fxml = "/com/garvivel/desktop/dashboard/setup/SetupWizard"
        val view = object : MultiPaneView<ViewController<Node>, Node>(fxml) {
            fun show(pane: ViewController<Node>, forward: Boolean) = setContent(pane, forward)
        }
        // Four controllers are built on the same fxml, only to tell them apart in the children.
        val (a, b, c, d) = List(4) { object : ViewController<Node>(fxml) {} }
        // forward while going back, then forward while going forward
        assertEquals(listOf(true, true), fx {
            // Reading the view loads it before any content is set.
            view.view
            view.show(a, true)
            view.show(b, true)
            view.show(a, false)
            view.show(c, true)
            // c is set while a's transition runs, and must already be among the children.
            val shown = c.view in (view.view as StackPane).children
            view.show(d, true)
            listOf(shown, d.view in (view.view as StackPane).children)
        })
    }

    companion object {
        private lateinit var server: Thread
        private lateinit var webService: WebService
        private val console = Dashboard()

        /** Fires the button once the page that holds it has settled. */
        private fun press(selector: String) {
            until { find(selector) != null }
            // The pause lets a page transition finish before the button is fired.
            Thread.sleep(500)
            fx { (find(selector) as Button).fire() }
        }

        private fun find(selector: String): Node? = console._mainWindow.scene.lookup(selector)

        private fun dialog(header: String): DialogPane {
            until { Window.getWindows().any { (it.scene?.root?.lookup(".dialog-pane") as? DialogPane)?.headerText == header } }
            // Windows are read on the FX thread. The first pane whose header matches is taken.
            return fx { Window.getWindows().map { it.scene.root.lookup(".dialog-pane") as? DialogPane }.first { it?.headerText == header }!! }
        }

        /**
         * Runs block on the FX thread and waits up to ten seconds. A failure inside comes back
         * from get as an exception.
         */
        private fun <T> fx(block: () -> T): T = FutureTask(block).also { Platform.runLater(it) }.get(10, TimeUnit.SECONDS)

        /**
         * Each check runs on the FX thread, polled for up to twenty seconds.
         */
        private fun until(condition: () -> Boolean) = waitFor(20) { fx(condition) }

        @BeforeAll
        @JvmStatic
        fun start() {
            prepareWorkingDirectory()
            webService = WebService(0, File("xols")).start()
            System.setProperty("garvivel.server.uri", webService.baseUri)
            // headless: Monocle's software renderer
            mapOf("glass.platform" to "Monocle", "monocle.platform" to "Headless", "prism.order" to "sw", "testfx.headless" to "true")
                .forEach { (key, value) -> System.setProperty(key, value) }
            Platform.startup {}
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            Service.windowsService(arrayOf("stop"))
            server.join(15000)
            webService.stop()
            fx { console.stop() }
            Platform.exit()
        }
    }
}
