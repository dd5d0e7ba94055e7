/*
 * Shared logger under the webservice category, used for WebUtils warnings.
 */
package com.garvivel.net.http

import com.garvivel.cache.LoggerWrapper

internal object WebLog {
        val log = LoggerWrapper.getLoggerFor("com.garvivel", "webservice");
}
