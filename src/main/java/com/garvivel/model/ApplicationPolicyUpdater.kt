/*
 * Collects edits to an application policy for ItemSynchronizer, paired with
 * ApplicationPolicyStore. Each with-method registers a PropertyHandler under that property's
 * reference, pairing a read function with an object built from the new value, and returns the same
 * updater so calls can be chained.
 */
package com.garvivel.model

import com.garvivel.quota.schedule.TimeSettings

class ApplicationPolicyUpdater(policy: ApplicationPolicy) :
    ItemSynchronizer<ApplicationPolicy>(policy,
        ApplicationPolicyStore
    ) {
    fun withDisplayName(displayName: String?): ApplicationPolicyUpdater {
        register(handlers, ApplicationPolicy::displayName, PropertyHandler(
            DisplayNameAccessor::get, ApplicationDisplayNameSetter(displayName)
        ))
        return this
    }

    fun withBlocked(blocked: Boolean): ApplicationPolicyUpdater {
        val accessor = ApplicationPolicy::blocked
        register(handlers, accessor, PropertyHandler(
            accessor,
            ApplicationBlockedSetter(blocked)
        ))
        return this
    }

    fun withTimeSettings(timeSettings: TimeSettings): ApplicationPolicyUpdater {
        register(handlers, ApplicationPolicy::timeSettings, PropertyHandler(
            TimeSettingsAccessor::get, TimeSettingsSetter(timeSettings)
        ))
        return this
    }

    /**
     * Receives the timestamp, both policy states and the updated property names, and wraps them
     * unchanged in an ApplicationPolicyChange.
     */
    override fun createChange(
        timestamp: Long,
        before: ApplicationPolicy,
        after: ApplicationPolicy,
        updatedProperties: Set<String>
    ): Change<ApplicationPolicy> {
        return ApplicationPolicyChange(timestamp, before, after, updatedProperties)
    }
}
