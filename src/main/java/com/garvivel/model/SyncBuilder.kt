/*
 * Applies configuration lambdas run while a SyncSession is being built, writing straight into that
 * session's profile, web settings and item maps.
 */
package com.garvivel.model

import java.util.Locale

class SyncBuilder(private val context: SyncSession) {

    /**
     * The editors are created on first use, so repeated configure calls share one editor per
     * builder.
     */
    private val webSettingsEditor by lazy { WebFilterSettingsEditor(context.webSettings)}
    private val profileWriter by lazy { ProfileWriter(context.profile)}

    fun configureWebSettings(configure: (WebFilterSettingsEditor) -> Unit) {
        webSettingsEditor.run(configure)
    }

    fun configureProfile(configure: (ProfileWriter) -> Unit) {
        profileWriter.run(configure)
    }

    fun addApplication(service: String, configure : ((ApplicationEditor) -> Unit)) {
        context.applications[service] = ApplicationPolicy(service, configure)
    }

    fun addPhoneNumber(number: String, configure: (FilterEditor) -> Unit) {
        // The rule is stored under its own id, not the raw number, and the default locale's
        // country is passed as the region.
        val rule = FilterRule(number, Locale.getDefault().country, configure)
        context.phoneNumbers[rule.id] = rule
    }
}
