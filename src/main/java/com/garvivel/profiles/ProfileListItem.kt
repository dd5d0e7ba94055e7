/*
 * A profile listed by the back-end. Identity and hash come from uuid alone, while sort order comes
 * from the name, ignoring case.
 */
package com.garvivel.profiles

import com.garvivel.model.Gender

/**
 * A profile entry as listed by the back-end.
 */
class ProfileListItem(
        val uuid: String,
        val name: String,
        val gender: Gender?
) : Comparable<ProfileListItem> {
    override fun toString() = "$name ($uuid)"

    override fun hashCode() = uuid.hashCode()

    override fun equals(other: Any?)
        = if (other is ProfileListItem) uuid == other.uuid else false

    /**
     * Can return 0 for items that are not equal, for example "Anna" and "anna" with different
     * uuids.
     */
    override fun compareTo(other: ProfileListItem): Int = name.compareTo(other.name, true)
}
