package com.garvivel.auth.login

import com.garvivel.net.report.model.LicenseStatus
import com.google.gson.stream.JsonReader
import java.io.IOException
import java.io.StringReader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LicenseKtTest {

    private fun parse(json: String) = parseLicense(JsonReader(StringReader(json)), "parent@example.org")

    @Test
    fun licenseTypeMappingAndRequiredType() {
        // An unknown type maps to UNDEFINED, a null end_date to expiration 0, and the extra nps
        // object is skipped.
        val unknown = parse("""{"type":"gold","end_date":null,"nps":{"a":1}}""")
        assertEquals(LicenseStatus.UNDEFINED, unknown.type)
        assertEquals(0L, unknown.expiration)
        val premium = parse("""{"type":"premium","expired":true,"end_date":"2030-01-02"}""")
        assertEquals(LicenseStatus.PREMIUM, premium.type)
        assertEquals(true, premium.isExpired)
        // Without a type member, parsing fails with IOException.
        assertThrows<IOException> { parse("""{"expired":false}""") }
    }
}
