package com.garvivel.proxy

import com.garvivel.cache.LoggerProvider
import kotlin.jvm.JvmField

/**
 * Holds the shared logger for network code, exposed as a static field to Java callers.
 */
object Tags {

    @JvmField
    val networkTag = LoggerProvider.getLoggerFor("com.garvivel", "net")

}
