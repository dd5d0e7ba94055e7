/*
 * No-argument callback that resumes the held continuation with Unit, so the suspended caller
 * continues.
 */
package com.garvivel.service.control.app

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ResumeLambda(
    private val continuation: Continuation<Unit>
) : () -> Unit {
    override fun invoke() {
        continuation.resume(Unit)
    }
}
