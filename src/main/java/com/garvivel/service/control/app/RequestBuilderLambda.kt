/*
 * Writes the package name, the request id and the access mode's ordinal, in that order; reordering
 * the AccessMode constants changes the integer written.
 */
package com.garvivel.service.control.app

import com.garvivel.messaging.MessageWriter
import com.garvivel.quota.schedule.AccessMode

internal class RequestBuilderLambda(
    private val packageName: String,
    private val requestID: String,
    private val mode: AccessMode
) : (MessageWriter) -> Unit {
    override fun invoke(buffer: MessageWriter) {
        buffer
            .writeString(packageName)
            .writeString(requestID)
            .writeInt(mode.ordinal)
    }
}
