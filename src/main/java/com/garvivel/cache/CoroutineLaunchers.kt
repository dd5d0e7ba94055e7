/*
 * Starts coroutines in a caller's scope that run a block once after a delay, or repeatedly with a
 * fixed pause. The top-level functions forward to the object so Kotlin callers can use plain or
 * extension syntax. Cancelling the returned Job stops either kind.
 */
package com.garvivel.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration

object CoroutineLaunchers {

    @JvmStatic
    fun launchDelayed(
        scope: CoroutineScope,
        initialDelay: Duration,
        block: suspend () -> Unit
    ): Job {
        return scope.launch {
            // delay is cancellable, so cancelling the Job before it elapses means the block never
            // runs.
            delay(initialDelay)
            block()
        }
    }

    @JvmStatic
    fun launchRepeating(
        scope: CoroutineScope,
        initialDelay: Duration,
        interval: Duration,
        block: suspend () -> Unit
    ): Job {
        return scope.launch {
            delay(initialDelay)
            // The interval counts from the end of each block, so a 1 s block with a 5 s interval
            // starts runs 6 s apart. isActive and the cancellable delay end the loop after
            // cancellation.
            while (isActive) {
                block()
                delay(interval)
            }
        }
    }
}

fun launchDelayed(scope: CoroutineScope, delay: Duration, block: suspend () -> Unit): Job =
    CoroutineLaunchers.launchDelayed(scope, delay, block)

/**
 * The extension below compiles to the same JVM signature (scope, delay, interval, block), so this
 * overload needs a distinct JVM name.
 */
@JvmName("launchRepeatingIn")
fun launchRepeating(scope: CoroutineScope, delay: Duration, interval: Duration, block: suspend () -> Unit): Job =
    CoroutineLaunchers.launchRepeating(scope, delay, interval, block)

fun CoroutineScope.launchRepeating(delay: Duration, interval: Duration, block: suspend () -> Unit): Job =
    CoroutineLaunchers.launchRepeating(this, delay, interval, block)
