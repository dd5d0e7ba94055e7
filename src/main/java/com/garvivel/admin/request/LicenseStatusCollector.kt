/*
 * Forwards each License emitted by the collected flow to the owning SessionController as a
 * LICENSE_STATUS notification whose body is written by the license extension.
 */
package com.garvivel.admin.request

import com.garvivel.messaging.NotificationType
import com.garvivel.net.report.model.License
import com.garvivel.net.report.model.license
import kotlinx.coroutines.flow.FlowCollector

internal class LicenseStatusCollector(private val owner: SessionController) : FlowCollector<License> {
    override suspend fun emit(value: License) {
        owner.sendNotification(NotificationType.LICENSE_STATUS) { it.license(value) }
    }
}
