package com.garvivel.net.report.model

/**
 * What a [License] allows, see [License.kind].
 */
enum class LicenseCategory {
    INVALID, REGULATORY, PREMIUM
}
