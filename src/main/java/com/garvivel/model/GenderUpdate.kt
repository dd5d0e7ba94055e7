/*
 * Function object that writes a fixed gender, null included, into an account.
 */
package com.garvivel.model

class GenderUpdate(private val gender: Gender?) : Function1<Account, Unit> {
    override fun invoke(item: Account) {
        item.gender = gender
    }
}
