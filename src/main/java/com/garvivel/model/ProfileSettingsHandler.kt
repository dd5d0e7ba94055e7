package com.garvivel.model

/**
 * Loads and saves FilterRule entries through the session's phone number collection, keyed by id.
 */
object ProfileSettingsHandler : ItemStore<FilterRule> {
    override fun copy(item: FilterRule): FilterRule {
        return FilterRule(item)
    }

    override fun load(id: String, account: SyncSession): FilterRule? {
        return account.getPhoneNumber(id)
    }

    override fun save(item: FilterRule, changedKeys: Set<String>, account: SyncSession) {
        val k = item
        // The listener is notified before the rule is added back to the session.
        account.listener?.updatePhoneNumber(k, changedKeys)
        account.addPhoneNumber(k)
    }
}
