/*
 * Change record for a FilterRule that passes the timestamp, the old and new rules and the changed
 * keys straight to Change.
 */
package com.garvivel.model

class PhoneNumberChange (timestamp: Long,
                       oldItem: FilterRule,
                       newItem: FilterRule,
                       changedKeys: Set<String>
) : Change<FilterRule>(timestamp, oldItem, newItem, changedKeys)
