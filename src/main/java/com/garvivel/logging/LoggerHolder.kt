/*
 * Holds one SLF4J Logger, created once under a fixed name, for shared use.
 */
package com.garvivel.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory

object LoggerHolder {
    @JvmField
    val logger: Logger = LoggerFactory.getLogger("com.xooloocore")
}
