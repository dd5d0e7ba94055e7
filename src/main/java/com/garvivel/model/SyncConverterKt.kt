package com.garvivel.model

import com.google.gson.stream.JsonReader
import com.garvivel.json.Bundle
import com.garvivel.quota.schedule.DefaultTimeSlots
import com.garvivel.quota.schedule.TimeSlots
import com.garvivel.timing.Weekday
import com.garvivel.timing.WeeklyQuota
import java.io.IOException

fun JsonReader.parseItemType(): TargetType? {
    val type = nextString()
    // "service" maps to Application like "application"; "profile" returns null, and any other
    // value throws IOException.
    when (type) {
        "application" -> return TargetType.Application
        "service" -> return TargetType.Application
        "phone_number" -> return TargetType.PhoneNumber
        "profile" -> return null
    }

    throw IOException("unexpected type: '$type'")
}



fun Bundle.readPermissions(key: String): WeeklyQuota? {
    val permissions = this.optArray(key) ?: return null

    // Each quota type reads the array slot at its ordinal, so the array order must match the
    // Weekday declaration order.
    val quota = WeeklyQuota();
    for (qt in Weekday.values()) {
        quota.setCount(qt, permissions.getInt(qt.ordinal))
    }

    return quota
}

fun Bundle.readRanges(key: String): TimeSlots? {
    val ranges = this.optArray(key) ?: return null

    val result = DefaultTimeSlots();

    // Entries alternate between enabled and disabled run lengths, starting with an enabled one.
    var start = 0
    val size = ranges.size()
    for (i in 0 until size) {
        // A missing entry reads as -1, which moves start back by one.
        val range = ranges.getInt(i, -1)
        // Only even indices are enabled runs; for [3, 2, 4] slots 0..3 and 5..9 are set, with 3..5
        // left off.
        if (range > 0 && (i and 1) == 0) {
            result.slots.set(start, start + range, true)
        }
        start += range
    }

    return result
}
