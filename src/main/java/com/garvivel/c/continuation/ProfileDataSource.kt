package com.garvivel.c.continuation

import com.garvivel.database.DatabaseWrapper

/**
 * Supplies the per-profile databases, one for each store kind, that the profile manager opens.
 */
interface ProfileDataSource {

    /**
     * Get the set of table names.
     */
    fun getTableNames(): Set<String>

    /**
     * Open the database of one of the profile's stores.
     * @param profileName the name of the profile.
     * @param storeKind the store being opened.
     * @return a [DatabaseWrapper] for that store.
     */
    fun openDatabase(profileName: String, storeKind: StoreKind): DatabaseWrapper

}
