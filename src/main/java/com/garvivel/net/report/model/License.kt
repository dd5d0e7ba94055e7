/*
 * Describes a license and derives its LicenseCategory from the expiry, regulatory and status
 * fields. EMPTY is undefined and unexpired, so it classifies as INVALID.
 */
package com.garvivel.net.report.model

data class License (
    val type: LicenseStatus,
    val email: String?,
    val isExpired: Boolean,
    val expiration: Long,
    val isRegulatory: Boolean
) {
    // An expired license only stays usable when it is regulatory
    val kind: LicenseCategory get() =
        if (isExpired) {
            if (isRegulatory) LicenseCategory.REGULATORY else LicenseCategory.INVALID
        } else if (type == LicenseStatus.UNDEFINED) {
            LicenseCategory.INVALID
        } else {
            // Any unexpired license with a defined status, for example, counts as PREMIUM.
            LicenseCategory.PREMIUM
        }

    companion object {
        @JvmField
        val EMPTY = License(LicenseStatus.UNDEFINED, null, false, 0, false)
    }
}
