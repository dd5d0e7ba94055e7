package com.garvivel.model

/**
 * Kind of item an [ItemKey] points at; the prefix only labels the key in its text form.
 */
enum class TargetType(val prefix: String) {
    /**
     * Keep prefixes distinct and colon-ended, so that no prefix is the start of another.
     */
    Info("info:"), Web("web:"), Application("app:"), PhoneNumber("phone:")
}
