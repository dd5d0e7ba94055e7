package com.garvivel.model

import com.garvivel.cache.CalendarDate
import java.util.Locale
import java.util.TimeZone

internal class Account : Item {
    var name: String? = null
        private set
    var schedule: Gender? = null
        private set

    var deviceClass: CalendarDate? = null
        private set

    var locale: Locale? = null
        private set
    var timeZone: TimeZone? = null
        get() = field
        private set

    /**
     * Public instances are always created attached to a repository.
     */
    constructor(identifier: String, repository: SyncSession) : super(identifier, repository)

    // Detached copy: the repository is not carried over
    private constructor(other: Account) : super(other.id) {
        name = other.name
        schedule = other.schedule
        deviceClass = other.deviceClass
        locale = other.locale
        timeZone = other.timeZone
    }

    /**
     * Falls back to the given zone only when no zone is set.
     */
    fun resolveTimeZone(fallbackZone: TimeZone): TimeZone {
        return timeZone ?: fallbackZone
    }
}
