/*
 * Turns a stored status ordinal back into InstalledAppStatus, or null when no status has it.
 */
package com.garvivel.appcache

object StatusFactory {
    @JvmStatic
    fun fromOrdinal(ordinal: Int): InstalledAppStatus? {
        for (status in InstalledAppStatus.values()) {
            if (status.ordinal == ordinal) {
                return status
            }
        }
        return null
    }
}
