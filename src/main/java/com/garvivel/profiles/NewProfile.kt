package com.garvivel.profiles

import com.garvivel.cache.CalendarDate
import com.garvivel.model.Gender
import java.util.Locale
import java.util.TimeZone

/** A new profile, which should be created from this request. */
class NewProfile(uuid: String, val name: String,
                 val gender: Gender, val birthDate: CalendarDate?,
                 val locale: Locale, val timeZone: TimeZone) : Profile(uuid) {
}
