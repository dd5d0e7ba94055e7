/*
 * Holds an account's profile fields, each readable anywhere but writable only within the module,
 * and offers a detached copy constructor plus a time-zone lookup that falls back to a zone the
 * caller supplies.
 */
package com.garvivel.model

import com.garvivel.cache.CalendarDate
import java.util.Locale
import java.util.TimeZone

class Account : Item {
    var displayName: String? = null
        internal set
    var gender: Gender? = null
        internal set

    var birthDate: CalendarDate? = null
        internal set

    var locale: Locale? = null
        internal set
    var timeZone: TimeZone? = null
        get() = field
        internal set

    constructor(identifier: String, repository: SyncSession) : super(identifier, repository)

    // Detached copy: the repository is not carried over
    internal constructor(other: Account) : super(other.id) {
        displayName = other.displayName
        gender = other.gender
        birthDate = other.birthDate
        locale = other.locale
        timeZone = other.timeZone
    }

    /**
     * Returns the stored zone when it is set, otherwise fallbackZone, so callers never get null.
     */
    fun resolveTimeZone(fallbackZone: TimeZone): TimeZone {
        return timeZone ?: fallbackZone
    }
}
