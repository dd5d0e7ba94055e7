package com.garvivel.model

/**
 * Change record for FilterRule edits; adds nothing beyond its base.
 */
class ProfileSnapshot2 (timestamp: Long,
                       oldItem: FilterRule,
                       newItem: FilterRule,
                       changedKeys: Set<String>
) : Change<FilterRule>(timestamp, oldItem, newItem, changedKeys)
