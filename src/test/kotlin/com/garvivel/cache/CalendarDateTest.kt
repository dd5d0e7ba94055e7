package com.garvivel.cache

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.Locale

class CalendarDateTest {

    @Test
    fun parsesYearMonthDay() {
        assertEquals(CalendarDate(2024, 3, 7), CalendarDate.parse("2024-3-7"))
        // Text after the third part is ignored.
        assertEquals(CalendarDate(2015, 12, 31), CalendarDate.parse("2015-12-31-rest"))
        // Two parts, or another separator, give null.
        assertNull(CalendarDate.parse("2015-12"))
        assertNull(CalendarDate.parse("2015/12/31"))
        assertNull(CalendarDate.parse(null))
    }

    @Test
    fun formatsWithAsciiDigitsWhateverTheLocale() {
        val saved = Locale.getDefault()
        // ar-EG has non-ASCII native digits, and the default locale is restored even if the
        // assertion fails.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            assertEquals("2015-03-07", CalendarDate(2015, 3, 7).toString())
        } finally {
            Locale.setDefault(saved)
        }
    }
}
