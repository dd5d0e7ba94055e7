package com.garvivel.lists.update

import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER

internal class InitScheduleLambda(private val manager: HttpProxyManager) {

    fun run() {
        SERVICE_LOGGER.info("Init schedule for Garvivel Lists updater")
        // Starts an updater for the white list and, independently, for the black list; either
        // may be null and is skipped.
        manager.xolListLoader.getWhiteList()?.let { list ->
            list.createUpdater().start()
        }
        manager.xolListLoader.getBlackList()?.let { list ->
            list.createUpdater().start()
        }
    }
}
