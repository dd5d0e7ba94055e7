/*
 * Holds an application's display name, blocked flag, time settings and optional extra time, and
 * exposes them through TimeConfig. The properties can be set only inside the module. The public
 * constructor passes an ApplicationEditor over this object to an optional configure callback
 * during init, so a new policy can be filled in when it is created.
 */
package com.garvivel.model

import com.garvivel.quota.schedule.TimeConfig
import com.garvivel.quota.schedule.TimeInterval
import com.garvivel.quota.schedule.TimeSettings

class ApplicationPolicy @JvmOverloads constructor(id: String, configure: ((ApplicationEditor) -> Unit)? = null) : Item(id), TimeConfig {

    var displayName: String? = null
        internal set
    var blocked: Boolean = false
        internal set
    var timeSettings: TimeSettings = TimeSettings()
        internal set
    var extraTime: TimeInterval? = null
        internal set

    /**
     * Copies field references; timeSettings and extraTime end up shared with the source, not duplicated.
     */
    internal constructor(other: ApplicationPolicy) : this(id = other.id) {
        displayName = other.displayName
        blocked = other.blocked
        timeSettings = other.timeSettings
        extraTime = other.extraTime
    }

    /**
     * TimeConfig's enabled state is read from the blocked flag, not from a separate field.
     */
    override val isEnabled: Boolean
        get() = blocked

    override val settings: TimeSettings
        get() = timeSettings

    override val interval: TimeInterval?
        get() = extraTime

    private val platformResolver by lazy {
        PlatformResolver(this)
    }

    init {
        configure?.invoke(ApplicationEditor(this))
    }
}
