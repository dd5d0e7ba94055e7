/*
 * Function object that writes a fixed birth date, null included, into an account.
 */
package com.garvivel.model

import com.garvivel.cache.CalendarDate

class BirthDateUpdate(private val birthDate: CalendarDate?) : Function1<Account, Unit> {
    override fun invoke(item: Account) {
        item.birthDate = birthDate
    }
}
