/*
 * Holds one LoggerWrapper, obtained once by fixed name, for service-side logging.
 */
package com.garvivel.expiry

import com.garvivel.cache.LoggerWrapper

object ServiceLogHolder {
    @JvmField
    val SERVICE_LOGGER: LoggerWrapper = LoggerWrapper.getLogger("com.xoolooservice")
}
