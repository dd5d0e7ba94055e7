package com.garvivel.desktop.admin.model

import com.garvivel.messaging.ByteArrayChannel
import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.MessageWriter
import com.garvivel.model.Gender
import com.garvivel.net.http.ErrorCode
import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.LicenseReport
import com.garvivel.net.report.model.LicenseStatus
import com.garvivel.net.report.model.LocalizedText
import com.garvivel.net.report.model.license
import com.garvivel.net.report.model.licenseStatus
import com.garvivel.profiles.ProfileListItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.nio.channels.Channels
import java.util.Locale

/** The console's login bodies against the service's own readers and writers. */
class LoginBodiesTest {

    /**
     * Writes a body and then reads the same bytes back, so each test is a full round trip.
     */
    private fun body(write: (MessageWriter) -> Unit): MessageReader {
        val out = ByteArrayChannel()
        // The writer is closed by use before toByteArray takes the bytes.
        MessageWriter(out).use { write(it) }
        return MessageReader(Channels.newChannel(ByteArrayInputStream(out.toByteArray())))
    }

    @Test
    fun loginRequestIsWhatTheServiceReads() {
        val text = body { it.loginRequest(LocalizedText("parent@example.org", "secret", Locale.FRANCE)) }.license()
        // Key, value and locale are compared as one list, so a failure shows all three.
        assertEquals(listOf("parent@example.org", "secret", Locale.FRANCE), listOf(text.key, text.value, text.locale))
    }

    @Test
    fun loginReplyReadsTheServiceReport() {
        val license = License(LicenseStatus.TRIAL, "parent@example.org", true, 42L, false)
        // a shared profile has no gender: nil on the wire
        val report = LicenseReport(license, true, listOf(ProfileListItem("u1", "Léa", Gender.GIRL), ProfileListItem("u2", "Tous", null)))
        val reply = loginReply(body { it.licenseStatus(report) })
        // The second item is checked only for its gender: a null gender must survive the round
        // trip.
        assertEquals(listOf<Any?>(license, true, "u1", "Léa", Gender.GIRL, null),
            listOf(reply.license, reply.isChanged, reply.items[0].uuid, reply.items[0].name, reply.items[0].gender, reply.items[1].gender))
    }

    @Test
    fun webServiceErrorReadsTheCodeText() {
        // laid out as auth.login.BaseRequest writes a WEB_SERVICE_ERROR
        val error = webServiceError(body { it.writeInt(403).writeString(ErrorCode.INACTIVE_ACCOUNT.value).writeString("t").writeString(null) })
        assertEquals(listOf<Any?>(403, ErrorCode.INACTIVE_ACCOUNT, "t", null), listOf(error.count, error.category, error.title, error.subtitle))
        // A code text that matches no ErrorCode falls back to UNEXPECTED_ERROR.
        assertEquals(ErrorCode.UNEXPECTED_ERROR, webServiceError(body { it.writeInt(500).writeString("other").writeString(null).writeString(null) }).category)
    }
}
