/*
 * Lists the column names of the profile, application and phone-number tables in the order
 * SchemaCallback creates them; each getter returns the same private array instance rather than a
 * copy.
 */
package com.garvivel.model

object ColumnNames {
    private val PROFILE_COLUMNS = arrayOf(
        "identifier", "displayName", "gender", "birthDate", "locale", "timezone",
        "webfilterMode", "downloadFilterEnabled"
    )
    private val APPLICATION_COLUMNS = arrayOf("identifier", "displayName", "blocked", "timeSettings", "extraTime")
    private val PHONENUMBER_COLUMNS = arrayOf("identifier", "displayName", "blocked", "label")

    val profileColumns: Array<String>
        get() = PROFILE_COLUMNS
    val applicationColumns: Array<String>
        get() = APPLICATION_COLUMNS
    val phoneNumberColumns: Array<String>
        get() = PHONENUMBER_COLUMNS
}
