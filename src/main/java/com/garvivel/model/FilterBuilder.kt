/*
 * Collects pending edits to a phone number filter rule and hands them to ItemSynchronizer together
 * with FilterRuleStore. Each with-method registers a PropertyHandler, keyed by the property
 * reference, that pairs the property with a setter holding the new value, and returns the builder
 * so calls can be chained.
 */
package com.garvivel.model

class FilterBuilder(filter: FilterRule) : ItemSynchronizer<FilterRule>(filter, FilterRuleStore) {

    fun withBlocked(blocked: Boolean): FilterBuilder {
        register(this.handlers, BlockedProperty, PropertyHandler(BlockedProperty, BlockedSetter(blocked)))
        return this
    }

    fun withLabel(label: String?): FilterBuilder {
        register(this.handlers, FilterRule::label, PropertyHandler(FilterRule::label, LabelSetter(label)))
        return this
    }

    fun withDisplayName(displayName: String?): FilterBuilder {
        register(this.handlers, FilterRule::displayName, PropertyHandler(FilterRule::displayName, DisplayNameSetter(displayName)))
        return this
    }

    /**
     * The change record for a filter rule is a PhoneNumberChange built from the timestamp, both
     * rule versions and the changed keys.
     */
    override fun createChange(now: Long, oldItem: FilterRule, newItem: FilterRule, changedKeys: Set<String>): PhoneNumberChange {
        return PhoneNumberChange(now, oldItem, newItem, changedKeys)
    }
}
