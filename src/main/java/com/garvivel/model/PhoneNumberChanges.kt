/*
 * Holds the filter rules added and removed in one collected change.
 */
package com.garvivel.model

class PhoneNumberChanges(timestamp: Long, repository: SyncSession, added: List<FilterRule>?, removed: List<FilterRule>?) : ListChange<FilterRule>(timestamp, repository, added, removed)
