package com.garvivel.profiles

/**
 * Represents a profile as we create it on the API.
 */
sealed class Profile(val uuid: String)
