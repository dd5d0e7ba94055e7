/*
 * Accumulates pending application and phone-number inserts and removals, then applies them to one
 * SyncSession. collectChanges locks the session and reconciles each store against the session's
 * current map. It then notifies the session's listener and installs a freshly copied map with the
 * changes applied. It returns one change record per category that had effective changes,
 * applications first, both sharing one timestamp.
 */
package com.garvivel.model

import java.util.concurrent.ConcurrentHashMap

class SyncDiff(private val context: SyncSession) {

    val applicationStore = PendingChangeSet<ApplicationPolicy>()
    val phoneNumberStore = PendingChangeSet<FilterRule>()

    fun addApplication(application: ApplicationPolicy): SyncDiff {
        applicationStore.addItem(application)
        return this
    }

    fun addPhoneNumber(phoneNumber: FilterRule): SyncDiff {
        phoneNumberStore.addItem(phoneNumber)
        return this
    }

    /**
     * JvmOverloads gives Java callers a one-argument form where time is null, so the session clock
     * supplies the timestamp.
     */
    @JvmOverloads
    fun collectChanges(
        sync: Boolean,
        time: Long? = null
    ): List<ListChange<*>> {
        val collectedChanges: MutableList<ListChange<*>> = ArrayList()


        // Locking on the session makes concurrent collectChanges calls on it run one after
        // another.
        synchronized(context) {
            val timestamp = time ?: context.currentTime()

            val currentApplications = context.applications

            val insertedApplications = applicationStore.findConflicts(currentApplications)
            val deletedApplications = applicationStore.findMissing(currentApplications)
            val appChanges = if (insertedApplications != null || deletedApplications != null) {
                // The listener is told before the map swap; if it throws, the session's map is
                // left as it was.
                insertedApplications?.let { context.listener?.insertApplications( it) }
                deletedApplications?.let { context.listener?.deleteApplications( it) }

                // A new map is built and assigned instead of editing in place, so anyone holding
                // the old getApplications collection keeps an unchanged view.
                val updatedApplications: MutableMap<String, ApplicationPolicy> =
                    ConcurrentHashMap(context.applications)
                insertedApplications?.forEach {
                    // Inserted items are attached to this session, and removed ones are detached
                    // by clearing repository.
                    it.repository = context
                    updatedApplications[it.id] = it
                }
                deletedApplications?.forEach {
                    updatedApplications.remove(it.id)
                    it.repository = null
                }

                context.applications = updatedApplications
                ApplicationChanges(timestamp, context, insertedApplications, deletedApplications)
            } else null
            appChanges?.let {
                collectedChanges.add(it)
            }

            val currentPhoneNumbers = context.phoneNumbers
            val insertedPhoneNumbers = phoneNumberStore.findConflicts(currentPhoneNumbers)
            val deletePhoneNumbers = phoneNumberStore.findMissing(currentPhoneNumbers)
            val phoneChanges =
                if (insertedPhoneNumbers != null || deletePhoneNumbers != null) {
                    insertedPhoneNumbers?.let { context.listener?.insertPhoneNumbers(it) }
                    deletePhoneNumbers?.let { context.listener?.deletePhoneNumbers(it) }

                    val updatedPhoneNumbers: MutableMap<String, FilterRule> =
                        ConcurrentHashMap(context.phoneNumbers)
                    insertedPhoneNumbers?.forEach {
                        it.repository = context
                        updatedPhoneNumbers[it.id] = it
                    }
                    deletePhoneNumbers?.forEach {
                        updatedPhoneNumbers.remove(it.id)
                        it.repository = null
                    }

                    context.phoneNumbers = updatedPhoneNumbers
                    PhoneNumberChanges(
                        timestamp,
                        context,
                        insertedPhoneNumbers,
                        deletePhoneNumbers
                    )
                } else null

            phoneChanges?.let {
                collectedChanges.add(it)
            }
        }

        return collectedChanges
    }

}
