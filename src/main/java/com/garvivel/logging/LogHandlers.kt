/*
 * Attaches and adjusts console and file handlers on named java.util.logging loggers, reusing the
 * first handler of each kind it finds. Each add method creates, re-levels or removes that handler,
 * then calls updateLoggerLevel so the logger passes what its most verbose handler accepts.
 * LogFormatter also reads the shared date format and line separator kept here.
 */
package com.garvivel.logging

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.logging.ConsoleHandler
import java.util.logging.FileHandler
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.Logger

object LogHandlers {
    /**
     * SimpleDateFormat is not thread-safe and this one instance is shared by every formatter
     * call, so each use holds its lock.
     */
    val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    val lineSeparator: String = System.getProperty("line.separator")

    fun addFileHandler(
        name: String,
        logFileName: String,
        level: Level,
    ) {
        val log = Logger.getLogger(name)
        var handler: FileHandler? = null
        // Only the first FileHandler is reused, and a call with OFF removes it, which stops file
        // output.
        for (localHandler in log.handlers) {
            if (localHandler is FileHandler) {
                handler = localHandler
                break
            }
        }
        if (handler == null) {
            if (level != Level.OFF) {
                try {
                    // The arguments set no size limit, one file and append mode, so each restart
                    // adds to the same file instead of replacing it.
                    handler = FileHandler(logFileName, 0, 1, true)
                    handler.formatter = LogFormatter()
                    log.addHandler(handler)
                    handler.level = level
                } catch (ex: IOException) {
                    // If the file cannot be opened, the error goes to stderr and setup continues
                    // without a file handler.
                    ex.printStackTrace(System.err)
                }
            }
        } else {
            if (level != Level.OFF) {
                handler.level = level
            } else {
                log.removeHandler(handler)
            }
        }
        updateLoggerLevel(log)
    }

    fun addConsoleHandler(
        name: String,
        level: Level,
    ) {
        val log = Logger.getLogger(name)
        var handler: ConsoleHandler? = null
        for (localHandler in log.handlers) {
            if (localHandler is ConsoleHandler) {
                handler = localHandler
                break
            }
        }
        if (handler == null) {
            if (level != Level.OFF) {
                handler = ConsoleHandler()
                try {
                    // If the encoding is rejected, the handler keeps the platform default and is
                    // still added.
                    handler.encoding = "UTF-8"
                } catch (ex: UnsupportedEncodingException) {
                    // default to the default platform encoding
                }
                handler.formatter = LogFormatter()
                log.addHandler(handler)
                handler.level = level
            }
        } else {
            if (level != Level.OFF) {
                handler.level = level
            } else {
                log.removeHandler(handler)
            }
        }
        updateLoggerLevel(log)
    }

    /**
     * The logger gets the most verbose handler level, or OFF when no handlers remain; for example,
     * console INFO (800) and file FINE (500) give FINE.
     */
    private fun updateLoggerLevel(log: Logger) {
        var impliedLevel: Level =
            Level.OFF
        for (localHandler in log.handlers) {
            if (localHandler.level.intValue() < impliedLevel.intValue())
                impliedLevel = localHandler.level
        }
        log.level = impliedLevel
    }

    @JvmStatic
    fun detachFromParent(
        name: String,
        useParentHandler: Boolean,
    ) {
        val subLogger = Logger.getLogger(name)
        // With parent handlers off, records no longer also reach the root logger's handlers, which
        // would print them a second time.
        subLogger.useParentHandlers = false
    }
}
