package com.garvivel.model

/**
 * Class to represent a phone number filter.
 */
class FilterRule : Item {

    @get:JvmName("isBlocked")
    var blocked = false

    var first: String? = null

    var second: String? = null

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
    private constructor(other: FilterRule) : super(other.id) {
        first = other.first
        blocked = other.blocked
        second = other.second
    }
}
