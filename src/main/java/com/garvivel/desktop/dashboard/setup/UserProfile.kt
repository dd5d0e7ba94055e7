package com.garvivel.desktop.dashboard.setup

import com.garvivel.b.b.d

/**
 * One of your children as a profile.
 */
data class UserProfile(val profile: d) : SessionProfile()
