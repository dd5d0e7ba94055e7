/*
 * Fluent builder over a WebFilterSettings that records one PropertyHandler per property under that
 * property's name. Each with* call returns the same builder for chaining. The ItemSynchronizer
 * base is built with WebFilterSettingsStore, and createChange wraps the results as a
 * WebFilterSettingsChange.
 */
package com.garvivel.model

class WebFilterSettingsBuilder(settings: WebFilterSettings) :
    ItemSynchronizer<WebFilterSettings>(settings, WebFilterSettingsStore){

    fun withFilterMode(mode: AgeGroup): WebFilterSettingsBuilder {
        // The handler is stored under a fixed key, so calling this again replaces the earlier
        // mode.
        handlers["filterMode"] = PropertyHandler(WebFilterSettings::filterMode, { it.filterMode = mode })
        return this
    }

    fun withDownloadBlocked(value: Boolean): WebFilterSettingsBuilder {
        handlers["downloadBlocked"] = PropertyHandler(WebFilterSettings::downloadBlocked, { it.downloadBlocked = value })
        return this
    }


    /**
     * Wraps the old and new copies with the keys that changed into a WebFilterSettingsChange.
     */
    override fun createChange(timestamp: Long, oldItem: WebFilterSettings, newItem: WebFilterSettings, changedKeys: Set<String>): Change<WebFilterSettings> {
        return WebFilterSettingsChange(timestamp, oldItem, newItem, changedKeys)
    }
}
