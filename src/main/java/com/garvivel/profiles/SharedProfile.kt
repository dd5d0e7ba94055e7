package com.garvivel.profiles

import java.util.Locale
import java.util.TimeZone

/** A shared profile. */
class SharedProfile(uuid: String, val name: String,
                    val locale: Locale, val timeZone: TimeZone) : Profile(uuid) {
}
