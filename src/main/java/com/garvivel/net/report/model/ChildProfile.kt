/*
 * Data holder pairing a SyncSession with a count of unread messages.
 */
package com.garvivel.net.report.model

import com.garvivel.model.SyncSession

data class ChildProfile (
    val settings: SyncSession,
    val unreadMessages: Int,
)
