/*
 * Implements the store contract for ApplicationPolicy by delegating each call to the session.
 */
package com.garvivel.model

object ApplicationPolicyStore : ItemStore<ApplicationPolicy> {
    override fun copy(item: ApplicationPolicy): ApplicationPolicy = ApplicationPolicy(item)

    override fun load(identifier: String, repository: SyncSession): ApplicationPolicy? {
        return repository.getApplication(identifier)
    }

    override fun save(
        item: ApplicationPolicy,
        changedKeys: Set<String>,
        repository: SyncSession,
    ) {
        // When a listener exists, it hears the changed keys before the policy is added; with none,
        // only the add runs.
        repository.listener?.updateApplication(item, changedKeys)
        repository.addApplication(item)
    }
}
