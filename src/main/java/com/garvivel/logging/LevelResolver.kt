/*
 * Turns the text of a system property into a java.util.logging Level, matching level names
 * case-insensitively and falling back to a caller-supplied default.
 */
package com.garvivel.logging

import java.util.logging.Level

object LevelResolver {
    @JvmStatic
    fun resolveLevel(name: String, defaultLevel: Level): Level {
        val value = System.getProperty(name)
        if (value != null) {
            val level: Level? =
                when {
                    "all".equals(value, ignoreCase = true) -> Level.ALL
                    "trace".equals(value, ignoreCase = true) -> Level.FINEST
                    "debug".equals(value, ignoreCase = true) -> Level.FINE
                    "info".equals(value, ignoreCase = true) -> Level.INFO
                    "warn".equals(value, ignoreCase = true) || "warning".equals(value, ignoreCase = true) -> Level.WARNING
                    "error".equals(value, ignoreCase = true) -> Level.SEVERE
                    "off".equals(value, ignoreCase = true) || "disabled".equals(value, ignoreCase = true) -> Level.OFF
                    else -> null
                }
            // An unrecognised value such as "verbose" maps to null here, so the default is
            // returned, just as when the property is unset.
            return level ?: defaultLevel
        }
        return defaultLevel
    }
}
