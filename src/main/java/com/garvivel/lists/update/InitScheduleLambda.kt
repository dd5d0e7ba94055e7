package com.garvivel.lists.update

import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER

internal class InitScheduleLambda(private val manager: HttpProxyManager) {

    fun run() {
        SERVICE_LOGGER.info("Init schedule for Garvivel Lists updater")
        // Starts an updater for the stored session and, independently, for the fallback; either
        // may be null and is skipped.
        manager.sessionStore.getWhiteList()?.let { api ->
            api.createUpdater().start()
        }
        manager.sessionStore.getBlackList()?.let { api ->
            api.createUpdater().start()
        }
    }
}
