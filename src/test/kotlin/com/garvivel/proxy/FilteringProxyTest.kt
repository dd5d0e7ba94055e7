package com.garvivel.proxy

import com.garvivel.cache.NamedCount
import com.garvivel.desktop.session.PlatformHost
import com.garvivel.expiry.EditionInfo
import com.garvivel.expiry.SyncService
import com.garvivel.json.Bundle
import com.garvivel.lists.update.HttpProxyManager
import com.garvivel.model.ProfileParser
import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.LicenseStatus
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.Certificate

/** The service's proxy, started by HttpProxyManager for a user whose profile filters (teen) and blocks downloads. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FilteringProxyTest {
    private val dataDir: Path = Files.createTempDirectory("proxy-test")
    private val edition = object : EditionInfo {
        override val isEnabled = true
        override val subscription = NamedCount("test", 1)
        override val productName = "test"
        override val serverUri = URI("http://127.0.0.1:9/")
        override val certificate: Certificate get() = throw UnsupportedOperationException()
        override val dataDirectory = dataDir
    }
    private lateinit var service: SyncService
    private lateinit var manager: HttpProxyManager
    private val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @BeforeAll
    fun start() {
        origin.createContext("/") { ex ->
            val body = "<html><body>hello from origin</body></html>".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        origin.createContext("/file.zip") { ex ->
            ex.responseHeaders.add("Content-Disposition", "attachment; filename=file.zip")
            ex.sendResponseHeaders(200, 3)
            ex.responseBody.use { it.write("zip".toByteArray()) }
        }
        origin.start()
        service = SyncService(edition)
        service.licenseStore.setLicense(License(LicenseStatus.PREMIUM, "parent@example.com", false, 0, false))
        val profile = """{"id":"kid","name":"Kid","webfilter_mode":"teen","download_filter_enabled":true}"""
        runBlocking { service.submitReport(ProfileParser.parseAccount(Bundle(profile))) }
        service.storeSettings(listOf(PlatformHost.instance.sessionName.value!! to "kid"))
        manager = HttpProxyManager(service)
        manager.start()
    }

    @AfterAll
    fun stop() {
        manager.stop()
        service.shutdown(true)
        origin.stop(0)
    }

    /** Sends one request through the proxy (retrying while it starts) and returns the whole answer. */
    private fun viaProxy(url: String): String {
        val port = service.licenseStore.proxyConfig.httpPort
        repeat(100) {
            try {
                Socket("127.0.0.1", port).use { s ->
                    s.getOutputStream().write("GET $url HTTP/1.1\r\nHost: ${URI(url).authority}\r\nConnection: close\r\n\r\n".toByteArray())
                    return s.getInputStream().readBytes().decodeToString()
                }
            } catch (e: IOException) {
                Thread.sleep(100)
            }
        }
        throw AssertionError("proxy not started")
    }

    @Test
    fun `relays a request to the origin server`() {
        val answer = viaProxy("http://127.0.0.1:${origin.address.port}/page")
        assertTrue(answer.startsWith("HTTP/1.1 200") && answer.endsWith("hello from origin</body></html>"), answer)
    }

    @Test
    fun `an attachment download gets the download block page`() {
        val answer = viaProxy("http://127.0.0.1:${origin.address.port}/file.zip")
        assertTrue(answer.startsWith("HTTP/1.1 403") && answer.contains("Download blocked"), answer)
    }

    @Test
    fun `a black-listed site gets the block page`() {
        val answer = viaProxy("http://adult.example/")
        assertTrue(answer.startsWith("HTTP/1.1 403") && answer.contains("Page blocked"), answer)
    }
}
