package com.garvivel.model

import com.garvivel.quota.schedule.TimeSettings

/**
 * Each with... call registers one property change and returns this, so calls can be chained.
 */
class ProfileUpdater(store: WebFilterProfile) :
    ItemSynchronizer<WebFilterProfile>(store,
        ProfileStore2
    ) {
    fun withDisplayName(displayName: String?): ProfileUpdater {
        register(handlers, WebFilterProfile::displayName, PropertyHandler(
            DisplayNameAccessor::get, DisplayNameSetter2(displayName)
        ))
        return this
    }

    fun withBlocked(blocked: Boolean): ProfileUpdater {
        // The property reference serves both as the registry key and as the accessor.
        val accessor = WebFilterProfile::blocked
        register(handlers, accessor, PropertyHandler(
            accessor,
            EnabledSetter(blocked)
        ))
        return this
    }

    fun withTimeSettings(timeSettings: TimeSettings): ProfileUpdater {
        register(handlers, WebFilterProfile::timeSettings, PropertyHandler(
            TimeSettingsAccessor::get, TimeSettingsSetter(timeSettings)
        ))
        return this
    }

    override fun createChange(
        timestamp: Long,
        before: WebFilterProfile,
        after: WebFilterProfile,
        updatedProperties: Set<String>
    ): Change<WebFilterProfile> {
        // Receives both snapshots and the set of changed properties so the change can record
        // exactly what was updated.
        return ProfileChange(timestamp, before, after, updatedProperties)
    }
}
