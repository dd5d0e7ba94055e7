/*
 * Turns a JSON array of change records into a sorted list of ExtendedScheduleEntry objects for a
 * SyncSession. Each record's type, uid, date and properties are streamed through a Gson
 * JsonReader. The properties become a SettingsMap, with quota and time range arrays folded into
 * one timeSettings value. Records whose type is null yield web-filter and/or account-info updates.
 * Application and phone number records get ADD, UPDATE or REMOVE, decided from the blocked flag,
 * the time settings and whether the session already resolves the item. A record missing a required
 * key aborts the whole parse, while records lacking a usable date or a uid are logged and skipped.
 */
package com.garvivel.profile.sync

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.garvivel.cache.CalendarDate
import com.garvivel.cache.TextChecks
import com.garvivel.net.http.WebUtils
import com.garvivel.timing.Weekday
import com.garvivel.timing.WeeklyQuota
import com.garvivel.quota.schedule.DefaultTimeSlots
import com.garvivel.quota.schedule.TimeSettingsBuilder
import com.garvivel.quota.schedule.TimeSlots
import com.garvivel.model2.AppLog
import com.garvivel.model.Account
import com.garvivel.model.FilterRule
import com.garvivel.model.Item
import com.garvivel.model.ItemKey
import com.garvivel.model.ItemResolver
import com.garvivel.model.TargetType
import com.garvivel.model.ProfileParser
import com.garvivel.model.SettingsMap
import com.garvivel.model.SyncSession
import com.garvivel.model.ApplicationPolicy
import com.garvivel.model.WebFilterSettings
import com.garvivel.model.parseItemType
import java.io.IOException
import java.io.StringReader
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no fields of its own; all per-record state lives in locals of readChanges, and parse is
 * the only public entry point.
 */
object ChangeParser {

    /**
     * An empty string short-circuits to an empty list without creating a reader; any other text,
     * including malformed JSON, is handed to readChanges and can end in a WrappedSyncException.
     */
    @JvmStatic
    fun parse(value: String, session: SyncSession): List<ExtendedScheduleEntry> =
        if (value.isEmpty()) emptyList()
        else readChanges(JsonReader(StringReader(value)), session)


    /**
     * Reads the top-level value, which may be JSON null (giving an empty list) or an array of
     * change objects. A record with a null type yields up to two entries, and a typed record
     * yields zero or one.
     */
    @JvmStatic
    private fun readChanges(reader: JsonReader, session: SyncSession): List<ExtendedScheduleEntry> {
        val entries = mutableListOf<ExtendedScheduleEntry>()
        try {
            when (reader.peek()) {
                JsonToken.NULL -> reader.nextNull()
                JsonToken.END_ARRAY -> {
                }
                else -> {
                    reader.beginArray()

                    while (reader.hasNext()) {

                        // These locals are declared inside the array loop, so values from one
                        // record never leak into the next.
                        var type: TargetType? = null
                        var itemId: String? = null

                        var timestampMillis: Long? = null
                        var values: SettingsMap? = null

                        // Every name read is removed from this set, whatever its value, so what
                        // remains after the object closes names the absent keys. "uid" is not
                        // listed here, so a typed record without it is only logged and skipped
                        // further down.
                        val required = hashSetOf("type", "date", "properties")
                        reader.beginObject()


                        while (reader.hasNext()) {
                            val name = reader.nextName()
                            required.remove(name)
                            when (name) {

                                "type" -> type = reader.parseItemType()
                                "uid" -> itemId = reader.nextString()
                                "properties" -> {
                                    reader.beginObject()
                                    val map: MutableMap<String, Any?> = HashMap()
                                    // Quota and range data are kept apart from the plain map and
                                    // later combined into one timeSettings value; the two enabled
                                    // flags only take effect when at least one of these is
                                    // present.
                                    var weekly: WeeklyQuota? = null

                                    var timeRanges: TimeSlots? = null
                                    var timeRangesEnabled: Boolean? = null
                                    var quotasEnabled: Boolean? = null
                                    while (reader.hasNext()) {
                                        when (val property = reader.nextName()) {
                                            "quotas" -> {
                                                weekly = when (reader.peek()) {
                                                    JsonToken.NULL -> {
                                                        reader.nextNull()
                                                        null
                                                    }
                                                    JsonToken.END_ARRAY -> null
                                                    else -> {
                                                        reader.beginArray()
                                                        val quota = WeeklyQuota()
                                                        // The quotas array must hold exactly one integer per
                                                        // Weekday value, in enum order; a shorter array
                                                        // makes nextInt fail and a longer one makes endArray
                                                        // fail.
                                                        for (day in Weekday.values()) {
                                                            quota.setCount(day, reader.nextInt())
                                                        }
                                                        reader.endArray()
                                                        quota
                                                    }
                                                }
                                            }
                                            "time_ranges" -> {
                                                timeRanges = when (reader.peek()) {
                                                    JsonToken.NULL -> {
                                                        reader.nextNull()
                                                        null
                                                    }
                                                    else -> {
                                                        val allSlots: TimeSlots = DefaultTimeSlots()
                                                        reader.beginArray()
                                                        // counter tracks each entry's position to tell even
                                                        // runs from odd ones, and index is the slot where
                                                        // the current run starts.
                                                        var counter = 0
                                                        var index = 0

                                                        while (reader.hasNext()) {
                                                            val next = reader.nextInt()

                                                            // the array holds alternating run lengths; runs at even positions are set
                                                            if (next > 0 && counter and 1 == 0) {
                                                                allSlots.slots.set(index, index + next, true)
                                                            }

                                                            // index advances on every run, whether set or not,
                                                            // so each run starts where the previous one ended.
                                                            // For [0, 480, 60], the leading 0 sets nothing, 480
                                                            // moves index to 480 unset, and 60 marks slots 480
                                                            // up to 540.
                                                            index += next
                                                            counter++
                                                        }
                                                        reader.endArray()
                                                        allSlots
                                                    }
                                                }
                                            }
                                            "quotas_enabled" -> {
                                                quotasEnabled = reader.nextBoolean()
                                            }
                                            "time_ranges_enabled" -> {
                                                timeRangesEnabled = reader.nextBoolean()
                                            }
                                            else -> {
                                                // Any other property keeps its scalar value, with
                                                // every number stored as a Double; an array or
                                                // object value throws and rejects the whole input.
                                                when (reader.peek()) {
                                                    JsonToken.STRING -> map[property] = reader.nextString()
                                                    JsonToken.NUMBER -> map[property] = reader.nextDouble()
                                                    JsonToken.BOOLEAN -> map[property] = reader.nextBoolean()
                                                    JsonToken.NULL -> {
                                                        reader.nextNull()
                                                        map[property] = null
                                                    }
                                                    else -> throw IOException("unsupported property")
                                                }
                                            }
                                        }

                                        // This check runs after every property, not once after the
                                        // loop, so timeSettings is rebuilt and overwritten each
                                        // time and the last build sees quotas, ranges and both
                                        // flags in any order. A missing half is filled with a
                                        // fresh WeeklyQuota or TimeSlots.DEFAULT, and flags given
                                        // without quotas or time_ranges produce no timeSettings.
                                        if (weekly != null || timeRanges != null) {
                                            val realWeekly = weekly ?: WeeklyQuota()
                                            val realTimeRanges = timeRanges ?: TimeSlots.DEFAULT
                                            val builder = TimeSettingsBuilder(realWeekly, realTimeRanges)
                                            if (quotasEnabled != null) {
                                                builder.setQuotasEnabled(quotasEnabled)
                                            }
                                            if (timeRangesEnabled != null) {
                                                builder.setRangesEnabled(timeRangesEnabled)
                                            }
                                            map["timeSettings"] = builder.build()
                                        }
                                    }

                                    reader.endObject()

                                    values = SettingsMap(map)
                                }
                                "date" -> {
                                    // timestampMillis stays null if the date string yields no
                                    // value, which later routes the record to the skip branch.
                                    timestampMillis = WebUtils.parseDateMillis(reader.nextString())
                                }
                                else -> reader.skipValue()
                            }
                        }

                        reader.endObject()

                        // Thrown as an IOException so the catch below wraps it; one bad record
                        // discards every entry parsed so far.
                        if (required.isNotEmpty()) {
                            throw IOException("missing required properties: $required")
                        }

                        if (timestampMillis != null && values != null) {
                            val time = timestampMillis
                            // A record whose type is null carries account-level settings and may
                            // produce a web-filter entry, an info entry, or both.
                            if (type == null) {
                                var webSettingCount = 0
                                // webSettingCount records how many of the two web-filter keys are
                                // present, so the rest of the map can be judged for account info.
                                if (values.containsKey("webfilter_mode")) webSettingCount++
                                if (values.containsKey("download_filter")) webSettingCount++

                                if (webSettingCount > 0) {
                                    val entry = ExtendedScheduleEntry(ItemKey.WEB_KEY, time, ChangeOperation.UPDATE)
                                    val filterMode = values.value<String>("webfilter_mode")
                                    if (filterMode != null) {
                                        entry.putExtra(WebFilterSettings::filterMode, ProfileParser.parseWebProtectionMode(filterMode))
                                    }
                                    val downloadBlocked = values.value<Boolean>("download_filter")
                                    if (downloadBlocked != null) {
                                        entry.putExtra(WebFilterSettings::downloadBlocked, downloadBlocked)
                                    }
                                    entries.add(entry)
                                }

                                // values.size counts every key, including a built timeSettings, so
                                // any key beyond the web-filter ones produces an info entry even
                                // if none of the fields below are set. For webfilter_mode plus
                                // name, size is 2 and the count is 1, so both entries are added.
                                if (values.size > webSettingCount) {
                                    val entry = ExtendedScheduleEntry(ItemKey.INFO_KEY, time, ChangeOperation.UPDATE)
                                    val name = values.value<String>("name")
                                    // Blank name, locale and time zone strings are ignored, while
                                    // gender and birth_date are passed on whenever their key
                                    // exists, even with a null value.
                                    if (name != null && TextChecks.hasText(name)) {
                                        entry.putExtra(Account::displayName, name)
                                    }
                                    val locale = values.value<String>("locale")
                                    if (locale != null && TextChecks.hasText(locale)) {
                                        // Locale tags arrive with underscores, so "de_AT" becomes
                                        // "de-AT" before forLanguageTag.
                                        entry.putExtra(Account::locale, Locale.forLanguageTag(locale.replace('_', '-')))
                                    }
                                    val timeZone = values.value<String>("timezone")
                                    if (timeZone != null && TextChecks.hasText(timeZone)) {
                                        // TimeZone.getTimeZone falls back to GMT for an ID it does
                                        // not recognise, so an unknown zone still produces an
                                        // extra.
                                        entry.putExtra(Account::timeZone, TimeZone.getTimeZone(timeZone))
                                    }
                                    if (values.containsKey("gender")) {
                                        entry.putExtra(Account::gender, ProfileParser.parseGender(values.value<String>("gender")))
                                    }
                                    if (values.containsKey("birth_date")) {
                                        entry.putExtra(Account::birthDate, CalendarDate.parse(values.value<String>("birth_date")))
                                    }
                                    entries.add(entry)
                                }

                            } else {
                                // Because uid is not a required key, a typed record without it is
                                // logged and dropped rather than failing the parse.
                                if (itemId != null) {


                                    val key = ItemKey(type, itemId)
                                    // The lookup result decides whether a positive change becomes
                                    // ADD or UPDATE, and whether a REMOVE is emitted at all.
                                    val item = ItemResolver.resolve(session, key, false, Item::class)

                                    // An application counts as an addition when it is blocked or
                                    // its time settings report it as not allowed, and a phone
                                    // number only when it is blocked; anything else becomes
                                    // REMOVE. Other types throw UnsupportedOperationException,
                                    // which is not an IOException and so escapes the catch
                                    // unwrapped.
                                    val inferredOperation = when (key.type) {
                                        TargetType.Application -> when {
                                            values.value<Boolean>("blocked") == true -> ChangeOperation.ADD
                                            values.timeSettings?.isAllowed == false -> ChangeOperation.ADD
                                            else -> ChangeOperation.REMOVE
                                        }
                                        TargetType.PhoneNumber -> when {
                                            values.value<Boolean>("blocked") == true -> ChangeOperation.ADD
                                            else -> ChangeOperation.REMOVE
                                        }
                                        else -> throw UnsupportedOperationException("can onyl infer type on app and phone number")
                                    }

                                    // A REMOVE for an item the session does not resolve yields no
                                    // entry, and an addition for an existing item becomes UPDATE.
                                    val entry: ExtendedScheduleEntry? = when (inferredOperation) {
                                        ChangeOperation.REMOVE -> {
                                            if (item == null) null
                                            else ExtendedScheduleEntry(
                                                key,
                                                time,
                                                ChangeOperation.REMOVE
                                            )
                                        }
                                        else -> {
                                            val newEntry =
                                                ExtendedScheduleEntry(
                                                    key,
                                                    time,
                                                    if (item == null) ChangeOperation.ADD else ChangeOperation.UPDATE
                                                )
                                            when (key.type) {
                                                TargetType.Application -> {
                                                    // Extras are attached only for keys present in the
                                                    // record, so absent fields get no extra; a null
                                                    // blocked value is stored as false.
                                                    if (values.containsKey("blocked")) {
                                                        val blocked = values.value<Boolean>("blocked") ?: false
                                                        newEntry.putExtra(ApplicationPolicy::blocked, blocked)
                                                    }
                                                    if (values.containsKey("name")) {
                                                        newEntry.putExtra(ApplicationPolicy::displayName, values.value<String>("name"))
                                                    }

                                                    // timeSettings exists in the map only when quotas or
                                                    // time_ranges were given.
                                                    val timeSettings = values.timeSettings
                                                    if (timeSettings != null) {
                                                        newEntry.putExtra(ApplicationPolicy::timeSettings, timeSettings)
                                                    }
                                                }
                                                TargetType.PhoneNumber -> {
                                                    if (values.containsKey("blocked")) {
                                                        newEntry.putExtra(FilterRule::blocked, values.value<Boolean>("blocked") ?: false)
                                                    }
                                                    if (values.containsKey("name")) {
                                                        newEntry.putExtra(FilterRule::displayName, values.value<String>("name"))
                                                    }
                                                    if (values.containsKey("label")) {
                                                        newEntry.putExtra(FilterRule::label, values.value<String>("label"))
                                                    }
                                                }
                                                else -> throw AssertionError("Unreachable")
                                            }
                                            newEntry
                                        }
                                    }


                                    entry?.let {
                                        entries.add(it)
                                    }

                                } else {
                                    AppLog.logger.warn("invalid change. has type but no uid")
                                }

                            }
                        } else {
                            // Records whose date yielded no timestamp are logged and skipped
                            // without failing the parse.
                            AppLog.logger.warn("invalid change operation. Skipping it")
                        }
                    }

                    reader.endArray()
                }
            }

            // Sorting happens once after all records are read, using BY_KEY_THEN_TIME, so the
            // output order need not match the input order.
            entries.sortWith(ScheduleEntryComparators.BY_KEY_THEN_TIME)
        } catch (e: IOException) {
            // Only IOExceptions, including the missing-key and unsupported-property errors raised
            // above, are wrapped; other exceptions from the reader or from operation inference
            // pass through as they are.
            throw WrappedSyncException(e)
        }
        return entries
    }

}
