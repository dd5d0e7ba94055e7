/*
 * Bundles a License, a changed flag and profile items for the licenseStatus writer.
 */
package com.garvivel.net.report.model

import com.garvivel.profiles.ProfileListItem

class LicenseReport(
    val license: License,
    val isChanged: Boolean,
    val items: List<ProfileListItem>
)
