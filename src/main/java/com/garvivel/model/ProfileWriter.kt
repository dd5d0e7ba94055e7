package com.garvivel.model

import com.garvivel.cache.CalendarDate
import java.util.Locale
import java.util.TimeZone

/**
 * Mutates the wrapped account in place with no copy, so every setter is visible at once to anyone
 * holding the same account.
 */
class ProfileWriter(private val profile: Account) {

    fun setName(name: String?) {
        this.profile.displayName = name
    }

    /**
     * A null gender is stored as is; nothing here keeps the previous value.
     */
    fun setGender(gender: Gender?) {
        this.profile.gender = gender
    }

    fun setBirthDate(birthDate: CalendarDate?) {
        this.profile.birthDate = birthDate
    }

    /**
     * Sets the new locale to this profile.
     * @param locale the new locale to set.
     */
    fun setLocale(locale: Locale?) {
        this.profile.locale = locale
    }

    /**
     * Sets the new time zone to this profile.
     * @param timeZone the new time zone to set.
     */
    fun setTimeZone(timeZone: TimeZone?) {
        this.profile.timeZone = timeZone
    }
}
