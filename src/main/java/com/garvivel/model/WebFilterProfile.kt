package com.garvivel.model

import com.garvivel.quota.schedule.TimeConfig
import com.garvivel.quota.schedule.TimeInterval
import com.garvivel.quota.schedule.TimeSettings

/**
 * The optional configure block runs during construction through an ApplicationEditor.
 */
class WebFilterProfile @JvmOverloads constructor(id: String, configure: ((ApplicationEditor) -> Unit)? = null) : Item(id), TimeConfig {

    var displayName: String? = null
        private set
    var enabled: Boolean = false
        private set
    private var rules: TimeSettings = TimeSettings()
    private var ruleSet: TimeInterval? = null

    /**
     * Copies field references; rules and ruleSet end up shared with the source, not duplicated.
     */
    internal constructor(other: WebFilterProfile) : this(id = other.id) {
        displayName = other.displayName
        enabled = other.enabled
        rules = other.rules
        ruleSet = other.ruleSet
    }

    override val isEnabled: Boolean
        get() = enabled

    override val settings: TimeSettings
        get() = rules

    override val interval: TimeInterval?
        get() = ruleSet

    /**
     * Created only on first access.
     */
    private val lazyHolder by lazy {
        PlatformResolver(this)
    }

    /**
     * Runs after the property initialisers above, so the editor sees the defaults before changing
     * them.
     */
    init {
        configure?.invoke(ApplicationEditor(this))
    }

    private class PlatformResolver(val profile: WebFilterProfile) {

    }
}
