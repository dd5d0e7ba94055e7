/*
 * Sets up logging for the com.garvivel logger tree at startup. It sets display properties for
 * SLF4J's simple logger, adds a console handler, and adds a file handler only when a log file path
 * is given, reading each level from system properties.
 */
package com.garvivel.logging

import java.util.logging.Level

object LogConfigurator {
    @JvmStatic
    fun configureLogging(debugMode: Boolean) {
        // These only set system properties, so they matter only if the simple logger reads them
        // after this call.
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true")
        System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "HH:mm:ss.SSS")
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "true")
        System.setProperty("org.slf4j.simpleLogger.levelInBrackets", "true")

        // detach from parent log as we attach our own handlers
        LogHandlers.detachFromParent("com.garvivel", false)

        // Outside debug mode nothing is logged unless a level property is set.
        val defaultLevel = if (debugMode) Level.INFO else Level.OFF

        val consoleLevel: Level = LevelResolver.resolveLevel("garvivel.log.console", defaultLevel)
        LogHandlers.addConsoleHandler("com.garvivel", consoleLevel)

        val logFile: String? = System.getProperty("garvivel.log.file")
        if (logFile != null) {
            val fileLevel: Level = LevelResolver.resolveLevel("garvivel.log.file.level", defaultLevel)
            // Nothing is added when the file level resolves to OFF; for example, a file path given
            // without debug mode or a level property leaves the file unopened.
            if (fileLevel != Level.OFF) {
                LogHandlers.addFileHandler("com.garvivel", logFile, fileLevel)
            }
        }
    }
}
