/*
 * Holds the one shared logger that NtpClient writes its sync debug messages to.
 */
package com.garvivel.clock.ntp

import com.garvivel.cache.LoggerWrapper

internal object NtpLogger {
    val log: LoggerWrapper = LoggerWrapper.getLoggerFor("com.garvivel", "clock.ntp")

}
