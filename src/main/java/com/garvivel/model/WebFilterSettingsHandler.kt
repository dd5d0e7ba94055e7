package com.garvivel.model

/**
 * The web filter settings live as a single object on the session, so the id is not used to find
 * them.
 */
object WebFilterSettingsHandler : ItemStore {
    override fun copy(item: Item): Item {
        return WebFilterSettings(item as WebFilterSettings)
    }

    override fun load(id: String, account: SyncSession): Item {
        return account.account
    }

    override fun save(item: Item, changedKeys: Set<String>, account: SyncSession) {
        val k = item as WebFilterSettings
        // The listener hears of the change before the session replaces its copy.
        account.listener?.updateFilter(k, changedKeys)
        account.account = k
    }
}
