package com.garvivel.model

/**
 * The web filter settings live as a single object on the session, so the id is not used to find
 * them.
 */
object WebFilterSettingsStore : ItemStore<WebFilterSettings> {
    override fun copy(item: WebFilterSettings): WebFilterSettings {
        // Each call builds a new WebFilterSettings; the copy is never item itself.
        return WebFilterSettings(item)
    }

    override fun load(id: String, session: SyncSession): WebFilterSettings? {
        return session.webSettings
    }

    override fun save(item: WebFilterSettings, changedKeys: Set<String>, session: SyncSession) {
        // The listener hears of the change before the session replaces its copy.
        session.listener?.updateFilter(item, changedKeys)
        // A listener that throws leaves the previous settings in place.
        session.webSettings = item
    }
}
