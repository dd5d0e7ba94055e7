/*
 * Message-writer callback that applies the Disabled age group to its owning session through
 * applyProxyState.
 */
package com.garvivel.service.control.app

import com.garvivel.model.AgeGroup
import com.garvivel.messaging.MessageWriter

internal class DisabledStateLambda(
    private val owner: AppSession
) : (MessageWriter) -> Unit {
    override fun invoke(payload: MessageWriter) =
        applyProxyState(owner, payload, AgeGroup.Disabled)
}
