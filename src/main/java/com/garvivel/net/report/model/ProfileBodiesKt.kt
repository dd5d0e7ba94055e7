/*
 * Encodes profile data onto a MessageWriter and decodes incoming profiles from a MessageReader.
 * settings writes a SyncSession's account, then its web settings, then each application policy
 * through application, while profile writes a list item's identity fields. toRemoteCommand reads
 * an int tag and builds one of three Profile types from the fields that follow it. Every field
 * goes in a fixed order, so reading must consume the fields in that same sequence.
 */
package com.garvivel.net.report.model

import com.garvivel.cache.CalendarDate
import com.garvivel.cache.ClassCasts
import com.garvivel.timing.Weekday
import com.garvivel.messaging.MessageWriter
import com.garvivel.messaging.MessageReader
import com.garvivel.model.ApplicationPolicy
import com.garvivel.model.Gender
import com.garvivel.model.SyncSession
import com.garvivel.profiles.NewProfile
import com.garvivel.profiles.Profile
import com.garvivel.profiles.ReferenceProfile
import com.garvivel.profiles.ProfileListItem
import com.garvivel.profiles.SharedProfile
import java.time.LocalDate

fun MessageWriter.settings(session: SyncSession): MessageWriter {
    val account = session.profile
    writeString(account.id).writeString(account.displayName).writeEnum(account.gender)
    // A missing birthDate is written as a null date rather than skipped, keeping field positions
    // fixed.
    writeLocalDate(if (account.birthDate == null) null else LocalDate.of(
        account.birthDate!!.year,
        account.birthDate!!.month,
        account.birthDate!!.day
    )).writeTimeZone(account.timeZone).writeLocale(account.locale)
    val webSettings = session.webSettings
    writeEnum(webSettings.filterMode).writeBoolean(webSettings.downloadBlocked)
    // Each application is written through application, in the iteration order of
    // applications.values.
    writeList(session.applications.values) { writer, app -> writer.application(app) }
    return this
}

fun MessageWriter.application(content: ApplicationPolicy): MessageWriter {
    writeString(content.id).writeString(content.displayName).writeBoolean(content.isEnabled)
    val settings = content.timeSettings
    // One int per Weekday in enum order; adding or reordering constants changes the wire layout.
    for (type in Weekday.values()) writeInt(settings.getQuota(type))
    writeBoolean(settings.isRangesEnabled)
    return this
}

fun MessageWriter.profile(account: ProfileListItem): MessageWriter {
    writeString(account.uuid).writeString(account.name).writeEnum(account.gender)
    return this
}

/**
 * Tag 0 reads one string, tag 1 reads two strings plus locale and time zone, and tag 2 reads the
 * new-profile fields; any other tag fails.
 */
fun MessageReader.toRemoteCommand(): Profile =
    when (readInt()) {
        0 -> ReferenceProfile(readString())
        1 -> SharedProfile(readString(), readString(), readLocale(), readTimeZone())
        // Arguments are evaluated left to right, so the date is read after gender and before
        // locale; a null date stays null.
        2 -> NewProfile(readString(), readString(), readEnum(Gender::class.java), {
            val date: LocalDate? = readLocalDate()
            date?.let { CalendarDate(date.year, date.monthValue, date.dayOfMonth) }
        }(), readLocale(), readTimeZone())
        else -> ClassCasts.fail("unreachable statement")
    }
