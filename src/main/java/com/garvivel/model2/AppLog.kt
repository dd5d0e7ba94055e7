package com.garvivel.model2

import com.garvivel.cache.LoggerWrapper

// Shared logger of the model classes.
object AppLog {
    val logger: LoggerWrapper = LoggerWrapper.getLoggerFor("com.garvivel", "model")
}
