/*
 * Message-writer callback that applies a fixed age group, chosen at construction, to its owning
 * session through applyProxyState.
 */
package com.garvivel.service.control.app

import com.garvivel.model.AgeGroup
import com.garvivel.messaging.MessageWriter

internal class StateSetLambda(
    private val owner: AppSession,
    private val state: AgeGroup
) : (MessageWriter) -> Unit {
    override fun invoke(buffer: MessageWriter) =
        applyProxyState(owner, buffer, state)
}
