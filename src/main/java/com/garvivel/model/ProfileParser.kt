/*
 * Turns an account bundle into a SyncSession. parseAccount reads the id and gives the session a
 * ProfileImporter, which, when invoked with a SyncBuilder, fills the profile, the web settings,
 * and the applications and phone numbers that carry restrictions. Each importer holds its slice of
 * the bundle and writes it through an editor. Unknown gender or web-mode strings raise
 * IOException.
 */
package com.garvivel.model

import com.garvivel.net.http.WebUtils
import com.garvivel.json.Bundle
import com.garvivel.json.JsonException
import com.garvivel.timing.WeeklyQuota
import com.garvivel.quota.schedule.TimeSettings
import com.garvivel.quota.schedule.TimeSettingsBuilder
import com.garvivel.quota.schedule.TimeSlots
import com.garvivel.cache.TextChecks
import java.io.IOException
import java.util.Locale

object ProfileParser {
    @JvmStatic
    fun parseGender(valueStr: String?): Gender? {
        // Matching is exact and case-sensitive: "Male" or an empty string throws, while an absent
        // value gives null.
        when {
            "female" == valueStr -> {
                return Gender.GIRL
            }
            "male" == valueStr -> {
                return Gender.BOY
            }
            valueStr == null -> {
                return null
            }
            else -> {
                throw IOException("invalid gender value: '$valueStr'")
            }
        }
    }

    @JvmStatic
    fun parseAccount(account: Bundle): SyncSession {
        // A JsonException raised inside this try, such as one for a missing id, is rethrown as an
        // IOException.
        try {
            val id = account.getString("id")
            return SyncSession(id, ProfileImporter(account))
        } catch (e: JsonException) {
            throw IOException(e)
        }
    }

    private class ProfileImporter(private val bundle: Bundle) : Function1<SyncBuilder, Unit> {
        /**
         * The steps run in this order: profile fields, web settings, applications, then phone
         * numbers. An exception in an earlier step stops the later ones.
         */
        override fun invoke(builder: SyncBuilder) {
            builder.configureProfile(ProfileFieldsImporter(bundle))
            builder.configureWebSettings(WebFilterImporter(bundle))
            var array = bundle.optArray("applications")
            if (array != null) {
                for (i in 0 until array.size()) {
                    val application = array.getBundle(i)
                    // An entry that is not a bundle fails here with a JsonException instead of
                    // being skipped.
                    val timeSettings = parseTimeSettings(application)
                    val blocked = application.optBoolean("blocked", false)
                    // Applications with neither time settings nor a block flag are skipped, so
                    // their id is never read.
                    if (timeSettings != null || blocked) {
                        val id = application.getString("id")
                        builder.addApplication(id, ApplicationImporter(application, blocked, timeSettings))
                    }
                }
            }
            array = bundle.optArray("phone-numbers")
            if (array != null) {
                for (i in 0 until array.size()) {
                    val phoneNumberBlocked = array.getBundle(i)
                    val blocked = phoneNumberBlocked.optBoolean("blocked", false)
                    // Only blocked numbers are added, so PhoneNumberImporter here always receives
                    // true.
                    if (blocked) {
                        val phoneNumber = phoneNumberBlocked.getString("id")
                        builder.addPhoneNumber(phoneNumber, PhoneNumberImporter(blocked))
                    }
                }
            }
        }
    }

    private class ProfileFieldsImporter(private val bundle: Bundle) : Function1<ProfileWriter, Unit> {
        override fun invoke(writer: ProfileWriter) {
            // Name and gender are written even when absent, which sets them to null.
            writer.setName(bundle.optString("name"))
            writer.setGender(parseGender(bundle.optString("gender")))
            val birthDay = bundle.optString("birth_date")
            writer.setBirthDate(if (birthDay != null) WebUtils.toTimestamp(birthDay) else null)
            val locale = bundle.optString("locale")
            // An empty or missing locale leaves the profile's locale untouched. Underscores become
            // hyphens, so "de_AT" becomes "de-AT"; no time zone is read.
            if (locale != null && TextChecks.isNotEmpty(locale)) {
                writer.setLocale(Locale.forLanguageTag(locale.replace('_', '-')))
            }
        }
    }

    private class WebFilterImporter(private val bundle: Bundle) : Function1<WebFilterSettingsEditor, Unit> {
        override fun invoke(editor: WebFilterSettingsEditor) {
            // Both fields use required getters, unlike the opt readers used elsewhere, and an
            // unknown mode throws from parseWebProtectionMode.
            val value = bundle.getString("webfilter_mode")
            editor.setFilterMode(parseWebProtectionMode(value))
            editor.setDownloadBlocked(bundle.getBoolean("download_filter_enabled"))
        }
    }

    @JvmStatic
    fun parseWebProtectionMode(valueStr: String): AgeGroup {
        // "teen" and "teenager" both map to Teenager; matching is case-sensitive.
        return when (valueStr) {
            "child" -> AgeGroup.Child
            "teen", "teenager" -> AgeGroup.Teenager
            "seventeen" -> AgeGroup.Seventeen
            "disabled" -> AgeGroup.Disabled
            else -> throw IOException("invalid web protection mode: '$valueStr'")
        }
    }

    private class ApplicationImporter(private val bundle: Bundle, private val blocked: Boolean, private val timeSettings: TimeSettings?) : Function1<ApplicationEditor, Unit> {
        override fun invoke(editor: ApplicationEditor) {
            editor.setDisplayName(bundle.optString("name"))
            editor.setBlocked(blocked)
            // setTimeSettings is skipped when nothing was parsed.
            if (timeSettings != null) {
                editor.setTimeSettings(timeSettings)
            }
        }
    }

    private class PhoneNumberImporter(private val blocked: Boolean) : Function1<FilterEditor, Unit> {
        override fun invoke(editor: FilterEditor) {
            editor.setBlocked(blocked)
        }
    }

    private fun parseTimeSettings(bundle: Bundle): TimeSettings? {
        val quotas = bundle.readPermissions("quotas")
        val ranges = bundle.readRanges("time_ranges")
        // Returns null only when both are absent. Otherwise a missing half falls back, so a bundle
        // with only time_ranges gets a new WeeklyQuota with the parsed ranges.
        if (quotas == null && ranges == null) {
            return null
        }
        val builder = TimeSettingsBuilder(quotas ?: WeeklyQuota(), ranges ?: TimeSlots.DEFAULT)
        // Each enabled flag keeps the builder's own default when its key is absent.
        builder.setQuotasEnabled(bundle.optBoolean("quotas_enabled", builder.isQuotasEnabled))
        builder.setRangesEnabled(bundle.optBoolean("time_ranges_enabled", builder.isRangesEnabled))
        return builder.build()
    }
}
