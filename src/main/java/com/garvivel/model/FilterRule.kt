package com.garvivel.model

/**
 * Class to represent a phone number filter.
 */
class FilterRule : Item {

    @get:JvmName("isBlocked")
    var blocked = false

    var label: String? = null

    var displayName: String? = null

    /**
     * The number is stored in E.164 form, so two spellings of one number give the same id.
     */
    @JvmOverloads
    constructor(
            phoneNumber: String,
            country: String,
            /* optional lambda to build the filter */
            init: ((FilterEditor) -> Unit)? = null
    ) : super(formatE164(phoneNumber, country)) {
        // The optional init runs after the fields have their defaults, so it can override them.
        init?.invoke(FilterEditor(this))
    }

    /**
     * Copies the fields one by one; a new field must be added here too or copies will lose it.
     */
    internal constructor(other: FilterRule) : super(other.id) {
        label = other.label
        blocked = other.blocked
        displayName = other.displayName
    }
}
