/*
 * Forwards usage from the scheduler to the session's reporter. It pushes a report only for
 * applications the platform does not allow under the current settings; allowed applications, and
 * sessions without a reporter, produce nothing.
 */
package com.garvivel.appcache

import com.garvivel.c.continuation.ProfileManager
import com.garvivel.model.ApplicationPolicy
import com.garvivel.timing.UsageReporter
import com.garvivel.expiry.SyncService
import com.garvivel.desktop.session.PlatformHost
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class SessionUsageReporter(
    private val client: SyncService,
    private val session: ProfileManager
) : UsageReporter<ApplicationPolicy> {

    override fun reportUsage(applicationId: String, startMillis: Long, usedMillis: Long, profile: ApplicationPolicy?) {
        val reporter = session.reporter
        if (reporter != null) {
            val settings = client.settings
            if (!PlatformHost.instance.isProcessAllowed(applicationId, settings)) {
                // Launched in GlobalScope, so the callback returns without waiting for the push to
                // finish.
                GlobalScope.launch {
                    reporter.pushReport(applicationId, startMillis, usedMillis)
                }
            }
        }
    }

}
