package com.garvivel.appcache

/**
 * Sync state of an installed application with the server; the ordinal is stored in the
 * installed_apps table, so the order must stay.
 */
enum class InstalledAppStatus {
    /**
     * Ordinal 0; new values go at the end so stored ordinals keep their meaning.
     */
    New,
    OK,
    Removed
}
