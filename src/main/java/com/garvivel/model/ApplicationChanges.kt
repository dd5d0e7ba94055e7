/*
 * Holds the application policies added and removed in one collected change.
 */
package com.garvivel.model

class ApplicationChanges(timestamp: Long, repository: SyncSession, added: List<ApplicationPolicy>?, removed: List<ApplicationPolicy>?) : ListChange<ApplicationPolicy>(timestamp, repository, added, removed)
