package com.garvivel.database

import com.garvivel.cache.LoggerWrapper

/** Logger shared by the database classes. */
val databaseLogger: LoggerWrapper = LoggerWrapper.getLoggerFor("com.garvivel", "Database")

/** The same logger, as the jdbc classes call it. */
object DatabaseLogger {
    val schema: LoggerWrapper get() = databaseLogger
}
