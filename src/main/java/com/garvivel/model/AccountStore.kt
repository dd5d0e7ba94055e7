/*
 * Keeps a session's account profile: load ignores the id and returns session.profile, and save
 * replaces it.
 */
package com.garvivel.model

object AccountStore : ItemStore<Account> {
    override fun copy(item: Account): Account {
        return Account(item)
    }

    override fun load(id: String, session: SyncSession): Account? {
        return session.profile
    }

    override fun save(item: Account, changedKeys: Set<String>, session: SyncSession) {
        // The listener is told of the changed keys before the profile is swapped; with no listener
        // only the swap happens.
        session.listener?.updateProfile(item, changedKeys)
        session.profile = item
    }
}
