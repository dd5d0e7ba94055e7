package com.garvivel.model

import com.garvivel.quota.schedule.TimeSettings
import kotlin.reflect.KProperty1

/**
 * Each with... call registers one property change and returns this, so calls can be chained.
 */
class ProfileUpdater(store: WebFilterProfile) :
    ItemSynchronizer<WebFilterProfile>(store,
        ProfileStore2
    ) {
    fun withDisplayName(displayName: String?): ProfileUpdater {
        register(handlers, DisplayNameRef, PropertyHandler(
            DisplayNameAccessor, DisplayNameSetter(displayName)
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
        register(handlers, TimeSettingsRef, PropertyHandler(
            TimeSettingsAccessor, TimeSettingsSetter(timeSettings)
        ))
        return this
    }

    override fun createChange(
        timestamp: Long,
        before: WebFilterProfile,
        after: WebFilterProfile,
        updatedProperties: Set<KProperty1<WebFilterProfile, *>>
    ): Change {
        // Receives both snapshots and the set of changed properties so the change can record
        // exactly what was updated.
        return ProfileChange(timestamp, before, after, updatedProperties)
    }
}
