/*
 * Function object that writes a fixed display name, null included, into an account.
 */
package com.garvivel.model

class DisplayNameUpdate(private val displayName: String?) : Function1<Account, Unit> {
    override fun invoke(item: Account) {
        item.displayName = displayName
    }
}
