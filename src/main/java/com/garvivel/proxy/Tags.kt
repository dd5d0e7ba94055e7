/*
 * Exposes a shared network logger as a Java static field.
 */
package com.garvivel.proxy

import com.garvivel.cache.LoggerWrapper
import kotlin.jvm.JvmField

object Tags {

    @JvmField
    val networkTag = LoggerWrapper.getLoggerFor("com.garvivel", "net")

}
