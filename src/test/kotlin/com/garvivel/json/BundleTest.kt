package com.garvivel.json

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BundleTest {

    @Test
    fun absentOrMistypedValuesFollowGetAndOptRules() {
        // get* throws when a key is absent or holds another type; opt* returns null or the given
        // default instead.
        val bundle = Bundle("""{"code": 12, "error": {"message": "x"}, "list": [1, "a"]}""")
        assertEquals(12, bundle.getInt("code"))
        assertEquals("x", bundle.getBundle("error").getString("message"))
        assertNull(bundle.optString("param"))
        assertEquals(-1, bundle.optArray("list")!!.getInt(1, -1))
        assertThrows<JsonException> { bundle.getString("param") }
        assertThrows<JsonException> { bundle.getBundle("code") }
        // Text that is not JSON, or an object read as an array, is refused when the object is
        // built.
        assertThrows<JsonException> { Bundle("<html>") }
        assertThrows<JsonException> { BundleArray("{}") }
    }
}
