package com.garvivel.desktop.dashboard.setup

/**
 * Relevant session profile choice are:
 * 1. A profile used by one of your children
 * 2. A profile shared by all children
 * 3. No profile
 *
 * Choice 1 is qualified with the profile it uses.
 */
sealed class SessionProfile
