/*
 * Each setter writes its value straight onto the wrapped WebFilterSettings, with no handler or
 * change record.
 */
package com.garvivel.model

class WebFilterSettingsEditor(private val settings: WebFilterSettings) {

    fun setFilterMode(mode: AgeGroup) { settings.filterMode = mode }
    fun setDownloadBlocked(value: Boolean) { settings.downloadBlocked = value }
}
