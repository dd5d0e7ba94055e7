/*
 * Single logger that UriUtils uses for its network warnings.
 */
package com.garvivel.cache

val netUtilLogger: LoggerWrapper =
    LoggerWrapper.getLoggerFor("com.garvivel", "netutil")
