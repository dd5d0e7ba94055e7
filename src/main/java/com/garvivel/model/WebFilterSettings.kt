package com.garvivel.model

class WebFilterSettings : Item {

    constructor(id: String, session : SyncSession): super(id, session)
    /**
     * Copy constructor used by WebFilterSettingsStore so edits can be compared against the untouched
     * original.
     */
    internal constructor(other: WebFilterSettings): super(other.id) {
        filterMode = other.filterMode
        downloadBlocked = other.downloadBlocked
    }

    var filterMode: AgeGroup = AgeGroup.Disabled
    /**
     * Java sees the getter as isDownloadBlocked rather than getDownloadBlocked.
     */
    @get:JvmName("isDownloadBlocked")
    var downloadBlocked: Boolean = false

    fun toBuilder() = WebFilterSettingsBuilder(this)
}
