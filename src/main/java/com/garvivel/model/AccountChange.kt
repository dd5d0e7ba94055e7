package com.garvivel.model

/**
 * Adds no state of its own and only gives profile changes their own type.
 */
class AccountChange(timestamp: Long, oldItem: Account, newItem: Account, changedKeys: Set<String>) : Change<Account>(timestamp, oldItem, newItem, changedKeys)
