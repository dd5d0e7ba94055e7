package com.garvivel.desktop.dashboard.setup

import com.garvivel.admin.request.ProfileSpecFunction
import com.garvivel.cache.CalendarDate
import com.garvivel.messaging.MessageReader
import com.garvivel.messaging.MessageWriter
import com.garvivel.model.Gender
import com.garvivel.profiles.NewProfile
import com.garvivel.profiles.ReferenceProfile
import com.garvivel.profiles.SharedProfile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.channels.Channels
import java.util.Locale
import java.util.TimeZone

class ProfileSpecTest {
    /** The SETUP/5 body the wizard writes is read back by the service's own reader, field for field. */
    @Test
    fun serviceReadsTheSpecsTheWizardWrites() {
        val tz = TimeZone.getTimeZone("Europe/Paris")
        val out = ByteArrayOutputStream()
        // The list is written and the writer closed by use before the bytes are taken for reading.
        MessageWriter(Channels.newChannel(out)).use {
            // There is one spec of each kind, plus a new profile with no birth date, so each
            // written form and the nullable date are read back.
            it.writeList(listOf(ReferenceProfile("r1"), SharedProfile("s1", "host", Locale.FRANCE, tz),
                NewProfile("n1", "Léa", Gender.GIRL, CalendarDate(2015, 3, 7), Locale.FRANCE, tz),
                NewProfile("n2", "Tom", Gender.BOY, null, Locale.FRANCE, tz)), ::profileSpec)
        }
        val specs = MessageReader(Channels.newChannel(ByteArrayInputStream(out.toByteArray()))).readList(ProfileSpecFunction)

        assertEquals(listOf("r1", "s1", "n1", "n2"), specs.map { it.uuid })
        // Locale.FRANCE must come back as the tag fr-FR, and the zone must come back by its id.
        assertEquals(listOf("host", "fr-FR", "Europe/Paris"), (specs[1] as SharedProfile).let { listOf(it.name, it.locale.toLanguageTag(), it.timeZone.id) })
        val girl = specs[2] as NewProfile
        assertEquals(listOf<Any?>("Léa", Gender.GIRL, CalendarDate(2015, 3, 7), "Europe/Paris"), listOf(girl.name, girl.gender, girl.birthDate, girl.timeZone.id))
        // A null birth date must stay null, not turn into some default date.
        assertEquals(null, (specs[3] as NewProfile).birthDate)
    }
}
