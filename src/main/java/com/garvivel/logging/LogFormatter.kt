/*
 * Formats java.util.logging records as a level name, a bracketed timestamp and the message,
 * renaming FINE to DEBUG and FINEST to TRACE, then adds any attached throwable.
 */
package com.garvivel.logging

import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord

internal class LogFormatter : Formatter() {
    override fun format(record: LogRecord): String {
        val sb = StringBuilder(180)
        // Identity checks suffice because the standard Level constants are singletons; other
        // levels keep their own names, so FINER prints as FINER.
        val levelName: String =
            if (record.level === Level.FINE) {
                "DEBUG"
            } else if (record.level === Level.FINEST) {
                "TRACE"
            } else {
                record.level.name
            }
        sb.append(levelName).append(" [")
        // Output looks like "INFO [2024-01-01 12:00:00.000]: message".
        // Handlers on several threads share this one SimpleDateFormat, which is not thread-safe.
        sb.append(synchronized(LogHandlers.dateFormat) { LogHandlers.dateFormat.format(Date(record.millis)) }).append("]: ")
        // The message is appended as stored, and any parameters the record carries are not
        // substituted into it.
        sb.append(record.message)
        sb.append(LogHandlers.lineSeparator)
        val throwable = record.thrown
        if (throwable != null) {
            // Only SEVERE records get a full stack trace; lower levels get one "caused by" line
            // holding the throwable's toString.
            if (record.level === Level.SEVERE) {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw, true))
                sb.append(sw)
            } else {
                sb.append("\tcaused by: ").append(throwable)
                sb.append(LogHandlers.lineSeparator)
            }
        }
        return sb.toString()
    }
}
