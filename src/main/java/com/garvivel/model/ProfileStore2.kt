package com.garvivel.model

object ProfileStore2 : ItemStore<ApplicationPolicy> {
    override fun copy(item: ApplicationPolicy): ApplicationPolicy = ApplicationPolicy(item)

    /**
     * Returns null when the session has no application with this identifier.
     */
    override fun load(identifier: String, repository: SyncSession): ApplicationPolicy? {
        val profile = repository.getApplication(identifier)
        return profile
    }

    override fun save(
        item: ApplicationPolicy,
        changedKeys: Set<String>,
        repository: SyncSession,
    ) {
        // The listener hears of the update before the item is stored; it may be null.
        val listener = repository.listener
        listener?.updateApplication(item, changedKeys)
        repository.addApplication(item)
    }
}
