package com.garvivel.messaging

/**
 * Reply codes; the ordinal travels from bit 8 of a reply header. OK stays first: a reply without
 * a code is sent as 0, and only ordinal 0 may ask for more data.
 */
enum class ReportCode {
    /**
     * Append new codes after INVALID_PARAMETER; reordering changes the codes on the wire.
     */
    OK,
    SESSION_ALREADY_EXIST,
    WEB_SERVICE_ERROR,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    NOT_SUPPORTED,
    INVALID_PARAMETER
}
