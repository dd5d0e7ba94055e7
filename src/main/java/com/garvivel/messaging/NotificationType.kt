package com.garvivel.messaging

/**
 * Notifications sent as RequestType.NOTIFICATION with the ordinal as subtype (below 256).
 */
enum class NotificationType {
    /**
     * Append new types at the end; inserting one shifts the subtypes on the wire.
     */
    CONSOLE_REOPEN,
    LICENSE_STATUS,
    RESYNC,
    PROXY_CONFIGURATION,
    SERVICE_STATE,
    APPLICATION_KILLED
}
