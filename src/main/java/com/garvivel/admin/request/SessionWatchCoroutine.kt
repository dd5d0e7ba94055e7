/*
 * Suspends while collecting the license-state flow, sending each value as a notification.
 */
package com.garvivel.admin.request

internal suspend fun SessionController.watchLicenseStatus() {
    SessionController.getContext(this).licenseStore.licenseState.collect(LicenseStatusCollector(this))
}
