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
import com.garvivel.proxy2.ProxyHandler
import com.sun.net.httpserver.HttpServer
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.Certificate

/** The service's proxy, started by HttpProxyManager for a user whose profile filters (teen) and blocks downloads. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FilteringProxyTest {
    /**
     * The service keeps its data in a temporary directory, away from any real installation.
     */
    private val dataDir: Path = Files.createTempDirectory("proxy-test")
    private val edition = object : EditionInfo {
        override val isEnabled = true
        override val subscription = NamedCount("test", 1)
        override val productName = "test"
        override val serverUri = URI("http://127.0.0.1:9/")
        // Any use of the certificate throws and fails the test.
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
        origin.createContext("/big") { ex ->
            // exactly the content filter's buffer size, so the last chunk fills it
            val body = "<html><body>".plus("hello ".repeat(40_000)).padEnd(262_144 - 14).plus("</body></html>").toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        origin.createContext("/file.zip") { ex ->
            ex.responseHeaders.add("Content-Disposition", "attachment; filename=file.zip")
            // There is no Content-Type here; the attachment header alone must trigger the download
            // block.
            ex.sendResponseHeaders(200, 3)
            ex.responseBody.use { it.write("zip".toByteArray()) }
        }
        origin.start()
        service = SyncService(edition)
        service.licenseStore.setLicense(License(LicenseStatus.PREMIUM, "parent@example.com", false, 0, false))
        // The tests below rely on teen filtering with downloads blocked.
        val profile = """{"id":"kid","name":"Kid","webfilter_mode":"teen","download_filter_enabled":true}"""
        runBlocking { service.submitReport(ProfileParser.parseAccount(Bundle(profile))) }
        // This maps the current session to the kid profile, so the proxy applies that profile.
        service.storeSettings(listOf(PlatformHost.instance.sessionName.value!! to "kid"))
        // The proxy starts last, after the license, profile and session settings it reads are in
        // place.
        manager = HttpProxyManager(service)
        manager.start()
    }

    @AfterAll
    fun stop() {
        // Shutdown runs in the reverse order of start.
        manager.stop()
        service.shutdown(true)
        origin.stop(0)
    }

    /** Sends one request through the proxy (retrying while it starts) and returns the whole answer. */
    private fun viaProxy(url: String): String {
        val port = service.licenseStore.proxyConfig.httpPort
        // There are up to 100 tries, 100 ms apart (about 10 seconds), while the proxy is still
        // binding its port.
        repeat(100) {
            try {
                Socket("127.0.0.1", port).use { s ->
                    s.soTimeout = 10_000
                    // Connection: close makes the proxy end the stream, so readBytes returns the
                    // whole answer.
                    s.getOutputStream().write("GET $url HTTP/1.1\r\nHost: ${URI(url).authority}\r\nConnection: close\r\n\r\n".toByteArray())
                    return s.getInputStream().readBytes().decodeToString()
                }
            } catch (e: ConnectException) {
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

    @Test
    fun `a host name with no usable host part gets the network error page`() {
        // A host with no usable host part must get a 502 page, not a dropped connection.
        val answer = viaProxy("http://my_host/")
        assertTrue(answer.startsWith("HTTP/1.1 502") && answer.contains("Network error"), answer)
    }

    @Test
    fun `a page that fills the content buffer ends, and the connection answers the next request`() {
        // The retrying helper waits for the proxy to be up before a raw socket is opened.
        viaProxy("http://127.0.0.1:${origin.address.port}/page")
        Socket("127.0.0.1", service.licenseStore.proxyConfig.httpPort).use { s ->
            s.soTimeout = 10_000
            val target = "127.0.0.1:${origin.address.port}"
            // There is no Connection: close, so the same connection must stay open for the next
            // request.
            s.getOutputStream().write("GET http://$target/big HTTP/1.1\r\nHost: $target\r\n\r\n".toByteArray())
            val input = s.getInputStream()
            var head = ""
            // The head is read one byte at a time, so no body byte is consumed past the blank
            // line.
            while (!head.endsWith("\r\n\r\n")) head += input.read().toChar()
            // Reading exactly Content-Length bytes leaves the stream at the start of the next
            // response.
            assertEquals(262_144, input.readNBytes(Regex("Content-Length: (\\d+)", RegexOption.IGNORE_CASE).find(head)!!.groupValues[1].toInt()).size)
            s.getOutputStream().write("GET http://$target/page HTTP/1.1\r\nHost: $target\r\nConnection: close\r\n\r\n".toByteArray())
            val answer = input.readBytes().decodeToString()
            assertTrue(answer.startsWith("HTTP/1.1 200") && answer.endsWith("hello from origin</body></html>"), answer)
        }
    }

    @Test
    fun `a response with no request pending is dropped and closes the connection`() {
        // No request has passed through this handler, so the response has no pending request to
        // match.
        val channel = EmbeddedChannel(ProxyHandler())
        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.copiedBuffer("late", Charsets.UTF_8))
        channel.writeOutbound(response)
        // A refCnt of 0 means the handler released the buffer of the dropped response.
        assertEquals(0, response.refCnt())
        assertFalse(channel.isOpen)
    }
}
