/*
 * Writes an expiring value as a permanence flag followed by its remaining time, truncated to whole
 * milliseconds.
 */
package com.garvivel.service.control.app

import com.garvivel.messaging.MessageWriter
import com.garvivel.expiry.ExpiringValue

internal class TimeoutBuilderLambda(
    private val settings: ExpiringValue
) : (MessageWriter) -> Unit {
    override fun invoke(payload: MessageWriter) {
        payload
            .writeBoolean(settings.isPermanent())
            .writeLong(settings.getRemaining().inWholeMilliseconds)
    }
}
