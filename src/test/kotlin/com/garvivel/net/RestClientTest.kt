package com.garvivel.net

import com.garvivel.net.error.HttpRequest2
import com.garvivel.net.error.HttpStatusException
import com.garvivel.net.error.executeRequest
import com.garvivel.net.http.ErrorCode
import com.garvivel.net.http.HttpRequestExecutor
import com.garvivel.net.http.WebUtils
import com.garvivel.webclient.body.UrlEncodedBodyWriter
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.Timeout
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProtocolException
import java.net.Proxy
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * The timeout runs on a separate thread, so a redirect loop or a stuck read fails after 10 seconds
 * instead of hanging.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RestClientTest {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        fun reply(path: String, status: Int, headers: Map<String, String>, body: (ByteArray) -> String?) =
            createContext(path) { ex ->
                val out = body(ex.requestBody.readBytes())?.toByteArray()
                headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
                // A length of -1 tells HttpServer there is no body; otherwise the exact length is
                // sent.
                ex.sendResponseHeaders(status, out?.size?.toLong() ?: -1)
                out?.let { ex.responseBody.write(it) }
                ex.close()
            }
        val json = mapOf("Content-Type" to "application/json")
        reply("/data", 200, json) { "{\"a\":1}" }
        reply("/fail", 403, json) { "{\"code\":6,\"message\":\"unknown device\"}" }
        // The Location is relative, so it resolves against /old to /new.
        reply("/old", 307, mapOf("Location" to "new")) { null }
        // /new echoes the request body, so the redirect test can see what was sent again.
        reply("/new", 200, json) { String(it) }
        // This is a 302 with no Location to follow.
        reply("/nowhere", 302, emptyMap()) { null }
        start()
    }
    private val executor = HttpRequestExecutor(URI("http://127.0.0.1:${server.address.port}/"), Proxy.NO_PROXY)

    @AfterAll
    fun stop() = server.stop(0)

    private fun send(request: HttpRequest2) = runBlocking { executeRequest(executor, request) }

    @Test
    fun jsonReply() {
        assertEquals("{\"a\":1}", send(HttpRequest2.get("data")).getOrThrow().body)
    }

    @Test
    fun jsonErrorBodyGivesServerError() {
        val e = send(HttpRequest2.post("fail").apply { addBodyParameter("k", "v") }).exceptionOrNull()
        assertTrue(e is HttpStatusException)
        e as HttpStatusException
        assertEquals(403, e.statusCode)
        // Code 6 in the error body maps to this ErrorCode, and the HTTP status is kept separately.
        assertEquals(ErrorCode.DUID_NOT_REGISTRED, e.response.code)
        assertEquals("unknown device", e.response.message)
    }

    @Test
    fun redirects() {
        // A body request follows the redirect itself and sends its body again.
        val reply = send(HttpRequest2.post("old").apply { addBodyParameter("k", "v") }).getOrThrow()
        // The form parameter reaches /new as a JSON object.
        assertEquals("{\"k\":\"v\"}", reply.body)
        // A 3xx without Location, or a connection that is not HTTP, ends instead of looping.
        assertTrue(send(HttpRequest2.get("nowhere")).exceptionOrNull() is IOException)
        val file = HttpRequestExecutor(URI("file:///"), null)
        // A file: URI gives a connection that is not HTTP.
        assertTrue(runBlocking { executeRequest(file, HttpRequest2.get("x")) }.exceptionOrNull() is ProtocolException)
    }

    @Test
    fun formBodyEndsWithItsLastValue() {
        val body = UrlEncodedBodyWriter().apply { writeParameter("a", "1"); writeParameter("b", "x y") }.finish()
        // The space becomes +, and the pairs are joined by & with none at the end.
        assertEquals("a=1&b=x+y", String(body!!))
    }

    @Test
    fun timestampsRoundTripFromSeveralThreads() {
        val wrong = AtomicInteger()
        (1..4).map { n ->
            thread {
                repeat(5_000) { i ->
                    val millis = 1_700_000_000_000L + n * 40_000_000_000L + i * 1_001L
                    // A parse that throws counts as wrong, just like a value that differs.
                    if (runCatching { WebUtils.parseDateMillis(WebUtils.formatTimestamp(millis)) }.getOrNull() != millis)
                        wrong.incrementAndGet()
                }
            }
        }.forEach { it.join() }
        assertEquals(0, wrong.get())
    }
}
