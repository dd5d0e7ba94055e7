package com.garvivel.model

/**
 * Loads and saves FilterRule entries through the session's phone number collection, keyed by id.
 */
object ProfileSettingsHandler : ItemStore {
    override fun copy(item: Item): Item {
        return FilterRule(item as FilterRule)
    }

    override fun load(id: String, account: SyncSession): Item {
        return account.getPhoneNumber(id)
    }

    override fun save(item: Item, changedKeys: Set<String>, account: SyncSession) {
        val k = item as FilterRule
        // The listener is notified before the rule is added back to the session.
        account.listener?.updatePhoneNumber(k, changedKeys)
        account.addPhoneNumber(k)
    }
}
