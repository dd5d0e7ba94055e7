/*
 * Loads a stored profile into a SyncBuilder by reading three tables of store.database in order.
 * The profile table fills the profile and web-filter settings, then each application row and each
 * phone number row is added by its id. A profile row with a different name, or a count other than
 * one, raises IOException before any application or phone number is added.
 */
package com.garvivel.model

import com.garvivel.cache.CalendarDate
import java.io.IOException

class ProfileSyncAction(private val store: ProfileStore, private val profileName: String) : (SyncBuilder) -> Unit {

    override fun invoke(builder: SyncBuilder) {
        val count = store.database.queryEach(
                "profile", ColumnNames.profileColumns) { row ->
            if (row.getString(0)?.compareTo(profileName, true) == 0) {
                // Column 0 is compared with profileName ignoring case. A null column gives a null
                // comparison, which is not 0, so it also goes to the IOException branch.
                builder.configureProfile { profile ->
                    profile.setName(row.getString(1))
                    profile.setGender(ProfileStore.intToGender(row.getIntOrNull(2)))
                    profile.setBirthDate(CalendarDate.parse(row.getString(3)))
                    profile.setLocale(ProfileStore.parseLocale(row.getString(4)))
                    profile.setTimeZone(ProfileStore.parseTimeZone(row.getString(5)))
                }
                // The filter mode is the AgeGroup whose ordinal equals column 6. A null or
                // out-of-range value, such as 99 when there are fewer constants, falls back to
                // AgeGroup.Disabled.
                builder.configureWebSettings { settings ->
                    settings.setFilterMode(
                            AgeGroup.values().find { i -> row.getIntOrNull(6) == i.ordinal }
                                    ?: AgeGroup.Disabled)
                    settings.setDownloadBlocked(row.getBoolean(7))
                }
                return@queryEach true
            } else {
                // Any non-matching row stops the whole load instead of being skipped.
                throw IOException("Corrupted database. identifier does not match")
            }
        }
        // The count must be exactly 1, so an empty profile table and duplicate rows are both
        // rejected here.
        if (count != 1) {
            throw IOException("Corrupted database. Contains no profile or multiple entry")
        }
        // A null id in column 0 fails the !! with a NullPointerException, not an IOException.
        store.database.queryEach("application", ColumnNames.applicationColumns) { row ->
            builder.addApplication(row.getString(0)!!) { application: ApplicationEditor ->
                application.setDisplayName(row.getString(1))
                application.setBlocked(row.getBoolean(2))
                application.setTimeSettings(ProfileStore.decodeSettings(row.getBlob(3)))
                application.setExtraTime(ProfileStore.decodeExtraTime(row.getBlob(4)))
            }
            true
        }
        // Phone numbers are added after all applications, and the same !! rule applies to their
        // ids.
        store.database.queryEach("phonenumber", ColumnNames.phoneNumberColumns) { row ->
            builder.addPhoneNumber(row.getString(0)!!) { phoneNumber: FilterEditor ->
                phoneNumber.setDisplayName(row.getString(1))
                phoneNumber.setBlocked(row.getBoolean(2))
                phoneNumber.setLabel(row.getString(3))
            }
            true
        }
    }
}
