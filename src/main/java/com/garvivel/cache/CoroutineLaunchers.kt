package com.garvivel.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object CoroutineLaunchers {

    @JvmStatic
    fun launchDelayed(
        scope: CoroutineScope,
        delayMillis: Long,
        block: suspend () -> Unit
    ): Job {
        return scope.launch {
            delay(delayMillis)
            block()
        }
    }

    @JvmStatic
    fun launchRepeating(
        scope: CoroutineScope,
        delayMillis: Long,
        intervalMillis: Long,
        block: suspend () -> Unit
    ): Job {
        return scope.launch {
            delay(delayMillis)
            // The loop stops once the job is cancelled; the pause counts from the end of each run,
            // so the period is interval plus run time.
            while (isActive) {
                block()
                delay(intervalMillis)
            }
        }
    }
}
