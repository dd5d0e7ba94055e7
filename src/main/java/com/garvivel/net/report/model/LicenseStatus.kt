package com.garvivel.net.report.model

/**
 * Type of a license as the server gives it; the name is stored in the preferences.
 */
enum class LicenseStatus {
    /**
     * Values are stored by name, so renaming one breaks saved preferences; reordering does not.
     */
    UNDEFINED, TRIAL, PREMIUM
}
