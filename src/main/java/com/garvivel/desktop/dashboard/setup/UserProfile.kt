package com.garvivel.desktop.dashboard.setup

import com.garvivel.profiles.ProfileListItem

/**
 * One of your children as a profile.
 */
data class UserProfile(val profile: ProfileListItem) : SessionProfile()
