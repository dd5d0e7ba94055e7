/*
 * Persists one profile's settings, applications and phone numbers in a database and hands out
 * SyncSession objects built on this store. openProfile and saveSession both first run the schema
 * migration for the profile identifier, then return a new session; saveSession writes the
 * session's data in one outer transaction before that. The per-table methods map model fields onto
 * column names, and the companion holds the text and binary encoders, with parsers for reading the
 * values back.
 */
package com.garvivel.model

import com.garvivel.cache.CalendarDate
import com.garvivel.database.DatabaseWrapper
import com.garvivel.database.KeyValueStore
import com.garvivel.database.SchemaMigrator
import com.garvivel.quota.schedule.TimeInterval
import com.garvivel.quota.schedule.TimeSettings
import com.garvivel.quota.schedule.TimeSlots
import com.garvivel.timing.Clock
import com.garvivel.timing.Weekday
import com.garvivel.timing.WeeklyQuota
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.TimeZone

class ProfileStore(internal val database: DatabaseWrapper, val metadataStore: KeyValueStore) :
    Closeable {
    private fun openProfileDatabase(profileIdentifier: String) {
        // Runs on every open and save, migrating to schema version 4 with a SchemaCallback whose
        // onCreate builds the three tables and seeds a profile row with this identifier.
        SchemaMigrator.migrate(
            database,
            4,
            SchemaCallback(profileIdentifier, this)
        )
    }


    /**
     * Close the open profile database.
     */
    override fun close() {
        database.close()
    }

    /**
     * Open the profile `profileIdentifier`.
     *
     */
    fun openProfile(
        profileIdentifier: String,
        clock: Clock?,
        syncListener: ((List<Stamped>) -> Unit)?
    ): SyncSession {
        openProfileDatabase(profileIdentifier)
        return createSession(profileIdentifier, clock, syncListener)
    }

    /**
     * Update profile, account, applications, phone numbers
     *
     */
    fun saveSession(
        session: SyncSession,
        clock: Clock?,
        syncListener: ((List<Stamped>) -> Unit)?
    ): SyncSession {
        openProfileDatabase(session.profileName)
        // Everything below commits together: if any step throws, setTransactionSuccessful is
        // skipped while endTransaction in finally still ends the transaction. insertApplications
        // and insertPhoneNumbers open their own transactions inside this one.
        database.beginTransaction()
        try {
            // The keys are model property names, not column names; updateProfile maps "timeZone"
            // to the "timezone" column, and updateFilter maps "filterMode" and "downloadBlocked"
            // to webfilterMode and downloadFilterEnabled.
            updateProfile(session.profile, listOf("displayName", "gender", "birthDate", "locale", "timeZone"))
            updateFilter(session.webSettings, listOf("filterMode", "downloadBlocked"))
            // Applications and phone numbers are inserted, not updated, and empty maps are skipped
            // so no empty inner transaction is opened.
            if (!session.applications.isEmpty()) insertApplications(session.applications.values)
            if (!session.phoneNumbers.isEmpty()) insertPhoneNumbers(session.phoneNumbers.values)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // A fresh session is built after the commit.
        return createSession(session.profileName, clock, syncListener)
    }

    /**
     * Builds a row holding only the columns named by keys and updates the profile row whose
     * identifier equals profile.id. Keys that match no branch add nothing, so an unknown key is
     * silently dropped.
     */
    fun updateProfile(profile: Account, keys: Collection<String>) {
        val values = database.newRow(keys.size)
        for (k in keys) {
            when (k) {
                "timeZone" -> values.putString("timezone", timeZoneToString(profile.timeZone))
                "gender" -> values.putInteger("gender", genderToInt(profile.gender))
                "birthDate" -> values.putString("birthDate", stringify(profile.birthDate))
                "locale" -> values.putString("locale", localeToString(profile.locale))
                "displayName" -> values.putString("displayName", profile.displayName)
            }
        }
        database.update("profile", values, "identifier = ?", arrayOf(profile.id))
    }

    /**
     * Writes into the same profile table as updateProfile, addressed by filter.id. The filter mode
     * is stored as its enum ordinal, so reordering that enum's constants changes the meaning of
     * stored values.
     */
    fun updateFilter(filter: WebFilterSettings, keys: Collection<String>) {
        val values = database.newRow(keys.size)
        for (k in keys) {
            when (k) {
                "filterMode" -> values.putInteger("webfilterMode", filter.filterMode.ordinal)
                "downloadBlocked" -> values.putBoolean("downloadFilterEnabled", filter.downloadBlocked)
            }
        }
        database.update("profile", values, "identifier = ?", arrayOf(filter.id))
    }

    fun insertApplications(applications: Collection<ApplicationPolicy>) {
        // One row object is reused for every application; each pass overwrites all five columns
        // before the insert, so no value carries over from the previous application.
        val values = database.newRow(6)
        database.beginTransaction()
        try {
            for (app in applications) {
                values.putString("identifier", app.id)
                values.putString("displayName", app.displayName)
                values.putBoolean("blocked", app.blocked)
                values.putBytes("timeSettings", encodeSettings(app.timeSettings))
                values.putBytes("extraTime", encodeExtraTime(app.extraTime))
                database.insert("application", values)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Uses the same key-to-column pattern as updateProfile, but here each key is the column name
     * itself; time settings and extra time are re-encoded with the companion's binary encoders.
     */
    fun updateApplication(app: ApplicationPolicy, keys: Collection<String>) {
        val values = database.newRow(keys.size)
        for (k in keys) {
            when (k) {
                "extraTime" -> values.putBytes("extraTime", encodeExtraTime(app.extraTime))
                "blocked" -> values.putBoolean("blocked", app.blocked)
                "displayName" -> values.putString("displayName", app.displayName)
                "timeSettings" -> values.putBytes("timeSettings", encodeSettings(app.timeSettings))
            }
        }
        database.update(
            "application", values, "identifier=?",
            arrayOf(app.id)
        )
    }

    fun updatePhoneNumber(phoneNumber: FilterRule, keys: Collection<String>) {
        val values = database.newRow(keys.size)
        for (k in keys) {
            when (k) {
                "displayName" -> values.putString("displayName", phoneNumber.displayName)
                "blocked" -> values.putBoolean("blocked", phoneNumber.blocked)
                "label" -> values.putString("label", phoneNumber.label)
            }
        }
        database.update("phonenumber", values, "identifier=?",
            arrayOf(phoneNumber.id)
        )
    }

    fun insertPhoneNumbers(phoneNumbers: Collection<FilterRule>) {
        val values = database.newRow(6)
        database.beginTransaction()
        try {
            for (number in phoneNumbers) {
                values.putString("identifier", number.id)
                values.putString("displayName", number.displayName)
                values.putBoolean("blocked", number.blocked)
                values.putString("label", number.label)
                database.insert("phonenumber", values)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Issues one delete per identifier inside one transaction; if any delete throws,
     * setTransactionSuccessful is never reached. An empty collection just opens and ends a
     * transaction.
     */
    fun deletePhoneNumbers(phoneNumbers: Collection<FilterRule>) {
        database.beginTransaction()
        try {
            for (number in phoneNumbers) {
                database.delete(
                    "phonenumber", "identifier=?",
                    arrayOf(number.id)
                )
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun deleteApplications(applications: Collection<ApplicationPolicy>) {
        database.beginTransaction()
        try {
            for (app in applications) {
                database.delete("application", "identifier=?",
                    arrayOf(app.id)
                )
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun createSession(
        profileIdentifier: String,
        clock: Clock?,
        syncListener: ((List<Stamped>) -> Unit)?
    ): SyncSession {
        return SyncSession(
            profileIdentifier, clock, this, syncListener,
            ProfileSyncAction(this, profileIdentifier)
        )
    }

    companion object {
        /**
         * Reverse of genderToInt: 0 is GIRL, 1 is BOY, and null or any other number yields null.
         */
        internal fun intToGender(value: Int?): Gender? {
            return when (value) {
                null -> null
                0 -> Gender.GIRL
                1 -> Gender.BOY
                else -> null
            }
        }

        private fun genderToInt(value: Gender?): Int? {
            return when (value) {
                null -> null
                Gender.GIRL -> 0
                Gender.BOY -> 1
            }
        }

        private fun stringify(birthDate: CalendarDate?): String? {
            return birthDate?.toString()
        }

        /**
         * Expects the "language:country:variant" form written by localeToString. Kotlin's split
         * keeps empty parts, so "en:US:" gives three elements and Locale("en", "US", ""), while
         * "en_US" gives one element and null.
         */
        internal fun parseLocale(value: String?): Locale? {
            if (value == null) return null
            val elems = value.split(':')
            if (elems.size != 3) return null
            return Locale(elems[0], elems[1], elems[2])
        }

        internal fun localeToString(locale: Locale?): String? {
            if (locale == null) return null
            val country = if (locale.country == null) "" else locale.country
            val variant = if (locale.variant == null) "" else locale.variant
            return locale.language + ":" + country + ":" + variant
        }

        internal fun timeZoneToString(timeZone: TimeZone?): String? {
            return timeZone?.id
        }

        internal fun parseTimeZone(value: String?): TimeZone? {
            return if (value != null) TimeZone.getTimeZone(value) else null
        }

        /**
         * Layout: flag byte (bit 0 enabled, bit 1 quotas follow), one little-endian short per
         * Weekday, then a second flag byte (bit 0 ranges enabled, bit 1 slot bytes follow) and
         * the slot data read by TimeSlots. A null column gives default settings.
         */
        internal fun decodeSettings(bytes: ByteArray?): TimeSettings {
            if (bytes == null) return TimeSettings()
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val mask = buffer.get().toInt()
            val enabled = (mask and 1) != 0
            val quotas = WeeklyQuota()
            if ((mask and 2) != 0) {
                // Counts are read in Weekday.values() order, so reordering that enum corrupts
                // stored data.
                for (type in Weekday.values()) quotas.setCount(type, buffer.short.toInt())
            }
            val mask2 = buffer.get().toInt()
            val rangeEnabled = (mask2 and 1) != 0
            // When bit 1 is set, TimeSlots receives the buffer positioned just after the second
            // flag byte and reads the slot data from there; otherwise it gets null.
            val range = TimeSlots(if ((mask2 and 2) != 0) buffer else null)
            return TimeSettings(enabled, quotas, rangeEnabled, range)
        }

        /**
         * Writes the layout decodeSettings reads: a quota flag byte with bit 0 for
         * isQuotasEnabled, then a range flag byte with bit 0 for isRangesEnabled. When the range
         * is not open, bit 1 is set and the bytes of getRanges() are appended.
         */
        private fun encodeSettings(ts: TimeSettings): ByteArray {
            // The fixed 38-byte buffer has to fit both flag bytes, the optional quota shorts and
            // up to 22 slot bytes; writing past it throws BufferOverflowException.
            val buffer = ByteBuffer.wrap(ByteArray(38))
                    .order(ByteOrder.LITTLE_ENDIAN)
            val flags = if (ts.isQuotasEnabled) 1 else 0
            if (ts.hasQuotas()) {
                buffer.put(flags.toByte())
            } else {
                buffer.put((flags or 2).toByte())
                for (type in Weekday.values()) {
                    val count = ts.getQuota(type)
                    buffer.putShort(count.toShort())
                }
            }
            val rflags = if (ts.isRangesEnabled) 1 else 0
            if (ts.isRangeOpen) {
                buffer.put(rflags.toByte())
            } else {
                buffer.put((rflags or 2).toByte())
                val bytes = ts.getRanges().toByteArray()
                assert(bytes.size <= 22)
                buffer.put(bytes)
            }
            // flip sets the limit to the number of bytes written, so remaining() is the encoded
            // length and the copy drops the unused tail; for example, two flag bytes alone give a
            // 2-byte array.
            buffer.flip()
            val encoded = buffer.array()
            return encoded.copyOfRange(0, buffer.remaining())
        }

        /**
         * Reads the 12-byte little-endian form written by encodeExtraTime: an 8-byte start in
         * milliseconds, then a 4-byte duration in seconds. A null column means no extra time.
         */
        internal fun decodeExtraTime(bytes: ByteArray?): TimeInterval? {
            if (bytes == null) return null
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val start = buffer.long
            val duration = buffer.int
            return TimeInterval(start, duration)
        }

        private fun encodeExtraTime(value: TimeInterval?): ByteArray? {
            if (value == null) return null
            val target = ByteBuffer.wrap(ByteArray(8 + 4))
            target.order(ByteOrder.LITTLE_ENDIAN)
            target.putLong(value.startMillis)
            target.putInt(value.durationSeconds)
            return target.array()
        }
    }
}
