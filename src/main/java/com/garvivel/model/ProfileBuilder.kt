/*
 * Records pending account edits as handlers stored under the field names displayName, gender,
 * birthDate, locale and timeZone. Each handler pairs a property reference with a function that
 * writes the new value. The builder gives AccountStore to ItemSynchronizer, and createChange wraps
 * the old item, new item and changed keys in an AccountChange.
 */
package com.garvivel.model

import com.garvivel.cache.CalendarDate
import java.util.Locale
import java.util.TimeZone

class ProfileBuilder(profile: Account) : ItemSynchronizer<Account>(profile, AccountStore) {
    fun withDisplayName(displayName: String?): ProfileBuilder {
        this.handlers["displayName"] = PropertyHandler(DisplayNameProperty, DisplayNameUpdate(displayName))
        return this
    }

    fun withGender(gender: Gender?): ProfileBuilder {
        this.handlers["gender"] = PropertyHandler(GenderProperty, GenderUpdate(gender))
        return this
    }

    fun withBirthDate(date: CalendarDate?): ProfileBuilder {
        this.handlers["birthDate"] = PropertyHandler(BirthDateProperty, BirthDateUpdate(date))
        return this
    }

    fun withLocale(locale: Locale?): ProfileBuilder {
        // Locale and time zone use inline lambdas that capture the argument instead of separate
        // update classes, and they write null as given.
        this.handlers["locale"] = PropertyHandler(Account::locale) { it.locale = locale }
        return this
    }

    fun withTimeZone(timeZone: TimeZone?): ProfileBuilder {
        this.handlers["timeZone"] = PropertyHandler(Account::timeZone) { it.timeZone = timeZone }
        return this
    }

    override fun createChange(now: Long, oldItem: Account, newItem: Account, changedKeys: Set<String>): AccountChange {
        return AccountChange(now, oldItem, newItem, changedKeys)
    }
}
