/*
 * Turns a batch of schedule entries into stamped model changes on a SyncSession. Each REMOVE entry
 * deletes its target from a fresh session diff. Every other entry resolves its target item,
 * applies the typed values from the entry's extras map through a per-type builder, and on ADD also
 * inserts the item through a diff. All produced changes are dispatched to the session first and
 * then passed to the callback. The largest entry time is returned, and ChangeApplier exposes the
 * same call as an object member.
 */
package com.garvivel.profile.sync

import com.garvivel.cache.CalendarDate
import com.garvivel.quota.schedule.TimeSettings
import com.garvivel.model2.AppLog
import com.garvivel.model.AgeGroup
import com.garvivel.model.Account
import com.garvivel.model.Change
import com.garvivel.model.FilterBuilder
import com.garvivel.model.FilterRule
import com.garvivel.model.Gender
import com.garvivel.model.Item
import com.garvivel.model.ItemResolver
import com.garvivel.model.ProfileBuilder
import com.garvivel.model.ApplicationPolicyUpdater
import com.garvivel.model.Stamped
import com.garvivel.model.SyncSession
import com.garvivel.model.TargetType
import com.garvivel.model.ApplicationPolicy
import com.garvivel.model.WebFilterSettings
import java.util.Locale
import java.util.TimeZone

/**
 * Applies a list of schedule entry changes to the sync session, hands the resulting
 * changes to the callback and returns the latest entry timestamp.
 */
fun applyChanges(
    session: SyncSession,
    changes: List<ExtendedScheduleEntry>,
    callback: (List<Stamped>) -> Unit
): Long {
    // Starts at zero, so an empty list returns 0; entry times 5, 9, 7 give 9.
    var maxEventTime = 0L
    val sessionChanges = mutableListOf<Stamped>()
    for (change in changes) {
        if (change.time > maxEventTime) {
            maxEventTime = change.time
        }
        val key = change.key
        // Each entry gets its own diff, and its changes are stamped with that entry's time.
        if (change.kind == ChangeOperation.REMOVE) {
            val diff = session.newDiff()
            when (key.type) {
                TargetType.Application -> diff.applicationStore.removeItem(key.name)
                TargetType.PhoneNumber -> diff.phoneNumberStore.removeItem(key.name)
                // Info and Web removals only log, and the diff is collected with nothing removed.
                TargetType.Info, TargetType.Web -> AppLog.logger.warn("removing profile is not supported")
                else -> {}
            }
            sessionChanges.addAll(diff.collectChanges(false, change.time))
        } else {
            val obj = ItemResolver.resolve(session, key, true, Item::class)
            // An entry whose key does not resolve adds no change, but its time has already raised
            // maxEventTime.
            if (obj != null) {
                when (obj) {
                    is ApplicationPolicy -> buildApplicationUpdate(obj, change)
                    is FilterRule -> buildPhoneUpdate(obj, change)
                    is Account -> buildAccountUpdate(obj, change)
                    is WebFilterSettings -> buildWebUpdate(obj, change)
                    else -> throw IllegalArgumentException("unsupported object type: ${obj.javaClass}")
                }?.let { sessionChanges.add(it) }

                // For ADD the field update is appended before the diff's insertion changes, and
                // all other non-REMOVE kinds produce only the field update.
                if (change.kind == ChangeOperation.ADD) {
                    val diff = session.newDiff()
                    when (key.type) {
                        // The cast assumes an Application key resolves to an ApplicationPolicy; any
                        // other type throws ClassCastException.
                        TargetType.Application -> diff.addApplication(obj as ApplicationPolicy)
                        TargetType.PhoneNumber -> diff.addPhoneNumber(obj as FilterRule)
                        TargetType.Info, TargetType.Web -> AppLog.logger.warn("add profile is not supported")
                        else -> {}
                    }
                    sessionChanges.addAll(diff.collectChanges(false, change.time))
                }
            }
        }
    }

    // The session receives the changes before the callback sees the same list.
    session.dispatchChanges(sessionChanges)
    callback(sessionChanges)
    return maxEventTime
}

/**
 * Extras are keyed by property name, and the safe cast skips any value of the wrong type, so that
 * field keeps its current value.
 */
private fun buildPhoneUpdate(rule: FilterRule, entry: ExtendedScheduleEntry): Change<FilterRule>? {
    val builder = FilterBuilder(rule)
    (entry.extras?.get(FilterRule::blocked.name) as? Boolean)?.let {
        builder.withBlocked(it)
    }
    (entry.extras?.get(FilterRule::displayName.name) as? String)?.let {
        builder.withDisplayName(it)
    }
    (entry.extras?.get(FilterRule::label.name) as? String)?.let {
        builder.withLabel(it)
    }
    // A null result from sync is dropped by the caller's let and adds no change.
    return builder.sync(false, entry.time)
}

/**
 * Only filterMode, as an AgeGroup, and downloadBlocked are read, and all other extras keys are
 * ignored.
 */
private fun buildWebUpdate(settings: WebFilterSettings, entry: ExtendedScheduleEntry): Change<WebFilterSettings>? {
    val builder = settings.toBuilder()
    (entry.extras?.get(WebFilterSettings::filterMode.name) as? AgeGroup)?.let {
        builder.withFilterMode(it)
    }
    (entry.extras?.get(WebFilterSettings::downloadBlocked.name) as? Boolean)?.let {
        builder.withDownloadBlocked(it)
    }
    return builder.sync(false, entry.time)
}

/**
 * timeSettings is set here as a whole TimeSettings value, and ProfileScheduler reschedules a
 * session only when that field or extraTime changes.
 */
private fun buildApplicationUpdate(policy: ApplicationPolicy, entry: ExtendedScheduleEntry): Change<ApplicationPolicy>? {
    val updater = ApplicationPolicyUpdater(policy)
    (entry.extras?.get(ApplicationPolicy::blocked.name) as? Boolean)?.let {
        updater.withBlocked(it)
    }
    (entry.extras?.get(ApplicationPolicy::displayName.name) as? String)?.let {
        updater.withDisplayName(it)
    }
    (entry.extras?.get(ApplicationPolicy::timeSettings.name) as? TimeSettings)?.let {
        updater.withTimeSettings(it)
    }
    return updater.sync(false, entry.time)
}

/**
 * Each of the five fields is applied independently, so an entry carrying only locale changes only
 * locale.
 */
private fun buildAccountUpdate(account: Account, change: ExtendedScheduleEntry): Change<Account>? {
    val builder = ProfileBuilder(account)
    (change.extras?.get(Account::displayName.name) as? String)?.let {
        builder.withDisplayName(it)
    }
    (change.extras?.get(Account::gender.name) as? Gender)?.let {
        builder.withGender(it)
    }
    (change.extras?.get(Account::birthDate.name) as? CalendarDate)?.let {
        builder.withBirthDate(it)
    }
    (change.extras?.get(Account::locale.name) as? Locale)?.let {
        builder.withLocale(it)
    }
    (change.extras?.get(Account::timeZone.name) as? TimeZone)?.let {
        builder.withTimeZone(it)
    }
    return builder.sync(false, change.time)
}

object ChangeApplier {
    /**
     * The fully qualified name is needed because an unqualified applyChanges inside this object
     * resolves to this member and would recurse.
     */
    fun applyChanges(session: SyncSession, changes: List<ExtendedScheduleEntry>, callback: (List<Stamped>) -> Unit): Long =
        com.garvivel.profile.sync.applyChanges(session, changes, callback)
}
