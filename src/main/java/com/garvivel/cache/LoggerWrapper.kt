/*
 * Wraps an SLF4J Logger behind per-level methods. Companion factories build one from a name, or
 * from a namespace and name joined by a dot. The WithArgs variants forward exactly like their
 * plain counterparts.
 */
package com.garvivel.cache

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LoggerWrapper private constructor(private val logger: Logger) {
    constructor(name: String) : this(LoggerFactory.getLogger(name))

    fun getLogger(): Logger {
        return logger
    }

    val isInfo get() = logger.isInfoEnabled

    fun isDebugEnabled() = logger.isDebugEnabled

    fun trace(msg: String, vararg arguments: Any?) = logger.trace(msg, *arguments)

    fun info(msg: String, vararg arguments: Any?) = logger.info(msg, *arguments)

    fun debug(msg: String, vararg arguments: Any?) = logger.debug(msg, *arguments)

    fun debugWithArgs(msg: String, vararg arguments: Any?) = logger.debug(msg, *arguments)

    fun warn(msg: String, vararg arguments: Any?) = logger.warn(msg, *arguments)

    fun warnWithArgs(msg: String, vararg arguments: Any?) = logger.warn(msg, *arguments)

    /**
     * With no arguments, the cause goes in as SLF4J's throwable parameter. With arguments, the
     * formatted message and the stack trace are logged as two separate warn entries, the second
     * with an empty message. errorWithCause follows the same split.
     */
    fun warnWithCause(cause: Throwable, msg: String, vararg arguments: Any?) {
        if (arguments.isEmpty()) logger.warn(msg, cause)
        else {
            logger.warn(msg, *arguments)
            logger.warn("", cause)
        }
    }

    fun error(msg: String, vararg arguments: Any?) = logger.error(msg, *arguments)

    fun errorWithCause(cause: Throwable, msg: String, vararg arguments: Any?) {
        if (arguments.isEmpty()) logger.error(msg, cause)
        else {
            logger.error(msg, *arguments)
            logger.error("", cause)
        }
    }

    companion object {
        @JvmStatic
        fun getLogger(name: String): LoggerWrapper {
            return LoggerWrapper(name)
        }

        @JvmStatic
        fun getLoggerFor(namespace: String, name: String): LoggerWrapper {
            // Namespace com.garvivel with name urls gives logger com.garvivel.urls.
            return LoggerWrapper(namespace + "." + name)
        }
    }
}
