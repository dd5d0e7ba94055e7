package com.garvivel.model

class FilterBuilder(filter: FilterRule) : ItemSynchronizer<FilterRule, FilterSnapshot>(filter, ProfileSettingsHandler) {

    fun withBlocked(blocked: Boolean): FilterBuilder {
        // Handlers are registered by property reference rather than by a string key like in
        // ProfileBuilder.
        register(this.handlers, BlockedProperty, PropertyHandler(BlockedProperty2, BlockedSetter(blocked)))
        return this
    }

    fun withFirst(label: String?): FilterBuilder {
        register(this.handlers, LabelProperty, PropertyHandler(LabelRefProperty, LabelSetter(label)))
        return this
    }

    fun withSecond(displayName: String?): FilterBuilder {
        register(this.handlers, DisplayNameProperty2, PropertyHandler(DisplayNameRefProperty, DisplayNameSetter(displayName)))
        return this
    }

    override fun createSnapshot(now: Long, oldItem: FilterRule, newItem: FilterRule, changedKeys: Set<String>): FilterSnapshot {
        return FilterSnapshot(now, oldItem, newItem, changedKeys)
    }
}
