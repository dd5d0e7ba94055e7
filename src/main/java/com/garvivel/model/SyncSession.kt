/*
 * Holds one named profile's account, web filter settings and application and phone-number maps,
 * plus the clock, listener and callback used when changes are applied. Construction builds the
 * defaults and runs an optional SyncBuilder configuration against them. It then attaches every
 * configured item to this session. SyncDiff later replaces the maps wholesale.
 */
package com.garvivel.model

import com.garvivel.database.KeyValueStore
import com.garvivel.database.MemoryKeyValueStore
import com.garvivel.timing.Clock
import java.util.concurrent.ConcurrentHashMap

class SyncSession(
    name: String,
    private val clock: Clock? = null,
    val listener: ProfileStore? = null,
    private val changeCallback: ((List<Stamped>) -> Unit)? = null,
    configure: ((SyncBuilder) -> Unit)? = null
) {

    constructor(name: String, configure: ((SyncBuilder) -> Unit)?) : this(name, null, null, null, configure)

    fun dispatchChanges(changes: List<Stamped>) {
        // Empty batches never reach the callback.
        if (changes.isEmpty()) return
        changeCallback?.invoke(changes)
    }

    var profile: Account
    var webSettings: WebFilterSettings
    internal var applications: MutableMap<String, ApplicationPolicy>
    internal var phoneNumbers: MutableMap<String, FilterRule>

    /**
     * Uses the listener's metadata store when a listener is set, otherwise a new in-memory store.
     */
    val store: KeyValueStore = listener?.metadataStore ?: MemoryKeyValueStore()

    init {
        profile = Account(name, this)
        webSettings = WebFilterSettings(name, this)
        this.applications = ConcurrentHashMap()
        this.phoneNumbers = ConcurrentHashMap()

        // The builder runs before repository links are set, so its items are linked only after
        // configuration finishes.
        configure?.let {
            SyncBuilder(this).run(configure)

            this.applications.forEach { it.value.repository = this }
            this.phoneNumbers.forEach { it.value.repository = this }
        }
    }

    fun getApplication(application: String) = applications[application]
    fun getApplications() = applications.values
    fun getPhoneNumber(number: String) = phoneNumbers[number]
    fun getPhoneNumbers() = phoneNumbers.values

    /**
     * Writes to the live map directly, without notifying the listener or setting repository.
     */
    fun addPhoneNumber(phoneNumber: FilterRule) {
        phoneNumbers[phoneNumber.id] = phoneNumber
    }

    fun addApplication(application: ApplicationPolicy) {
        applications[application.id] = application
    }

    fun newDiff() = SyncDiff(this)

    val profileName: String
        get() = profile.id

    fun currentTime(): Long {
        return if (clock != null) clock.now()
        else System.currentTimeMillis()
    }
}
