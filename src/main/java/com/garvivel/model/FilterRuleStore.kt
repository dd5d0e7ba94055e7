package com.garvivel.model

/**
 * Loads and saves FilterRule entries through the session's phone number collection, keyed by id.
 */
object FilterRuleStore : ItemStore<FilterRule> {
    override fun copy(item: FilterRule): FilterRule {
        // Each call builds a new FilterRule; the copy is never item itself.
        return FilterRule(item)
    }

    override fun load(id: String, session: SyncSession): FilterRule? {
        return session.getPhoneNumber(id)
    }

    override fun save(item: FilterRule, changedKeys: Set<String>, session: SyncSession) {
        // The listener is notified before the rule is added back to the session.
        session.listener?.updatePhoneNumber(item, changedKeys)
        // A listener that throws leaves the session's rule unchanged.
        session.addPhoneNumber(item)
    }
}
