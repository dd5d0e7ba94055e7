package com.garvivel.net.report.model

import com.garvivel.cache.CalendarDate
import com.garvivel.common.cache.unreachable
import com.garvivel.timing.QuotaType
import com.garvivel.desktop.admin.BodyWriter
import com.garvivel.messaging.MessageReader
import com.garvivel.model.settings.Application
import com.garvivel.model.Gender
import com.garvivel.model.SyncSession
import com.garvivel.profiles.NewProfile
import com.garvivel.profiles.Profile
import com.garvivel.profiles.ReferenceProfile
import com.garvivel.model.webservice.RemoteProfile
import com.garvivel.profiles.SharedProfile
import java.time.LocalDate

/**
 * Writes profile identity, optional date, time zone, locale, filter settings, then applications.
 */
fun BodyWriter.settings(settings: SyncSession): BodyWriter {
    val account = settings.profile
    writeString(account.uuid).writeString(account.name).writeEnum(account.schedule)
    // A missing deviceClass is written as a null date rather than skipped, keeping field positions
    // fixed.
    writeLocalDate(if (account.deviceClass == null) null else LocalDate.of(
        account.deviceClass!!.year,
        account.deviceClass!!.month,
        account.deviceClass!!.day
    )).writeTimeZone(account.timeZone).writeLocale(account.locale)
    val accountSettings = settings.account
    writeEnum(accountSettings.filterMode).writeBoolean(accountSettings.isDownloadBlocked)
    writeList(settings.applications) { application(it) }
    return this
}

fun BodyWriter.application(content: Application): BodyWriter {
    writeString(content.id).writeString(content.name).writeBoolean(content.isEnabled)
    val settings = content.timeSettings
    // One int per QuotaType in enum order; adding or reordering constants changes the wire layout.
    for (type in QuotaType.values()) writeInt(settings[type])
    writeBoolean(settings.ranges.isEnabled)
    return this
}

/**
 * Only uuid, name and gender are written for a remote profile.
 */
fun BodyWriter.profile(account: RemoteProfile): BodyWriter {
    writeString(account.uuid).writeString(account.name).writeEnum(account.gender)
    return this
}

fun MessageReader.toRemoteCommand(): Profile =
    when (readInt()) {
        0 -> ReferenceProfile(readString())
        1 -> SharedProfile(readString(), readString(), readLocale(), readTimeZone())
        // The lambda is invoked at once so the optional date is read between gender and locale.
        2 -> NewProfile(readString(), readString(), readEnum(Gender::class.java), {
            val date: LocalDate? = readLocalDate()
            date?.let { CalendarDate(date.year, date.monthValue, date.dayOfMonth) }
        }(), readLocale(), readTimeZone())
        else -> unreachable("unreachable statement")
    }
