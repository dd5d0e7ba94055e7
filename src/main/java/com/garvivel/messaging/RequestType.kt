package com.garvivel.messaging

/**
 * Request types of the console and agent sockets; the ordinal travels in the upper 16 bits of
 * the header word, so the order is shared by both ends.
 */
enum class RequestType {
    /**
     * Append only; a value inserted mid-list shifts ordinals, and the two ends disagree.
     */
    SESSION,
    SETUP,
    PROFILES,
    AUTH,
    NOTIFICATION,
    MANAGEMENT
}
