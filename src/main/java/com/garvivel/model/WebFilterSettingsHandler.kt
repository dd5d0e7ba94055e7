package com.garvivel.model

/**
 * The web filter settings live as a single object on the session, so the id is not used to find
 * them.
 */
object WebFilterSettingsHandler : ItemStore<WebFilterSettings> {
    override fun copy(item: WebFilterSettings): WebFilterSettings {
        return WebFilterSettings(item)
    }

    override fun load(id: String, account: SyncSession): WebFilterSettings? {
        return account.account
    }

    override fun save(item: WebFilterSettings, changedKeys: Set<String>, account: SyncSession) {
        val k = item
        // The listener hears of the change before the session replaces its copy.
        account.listener?.updateFilter(k, changedKeys)
        account.account = k
    }
}
