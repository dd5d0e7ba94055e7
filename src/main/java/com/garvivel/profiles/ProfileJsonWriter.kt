/*
 * Turns a Profile into JSON name/value pairs inside a JSON object that the caller has already
 * opened and will close. ProfileRequests calls it once per profile after writing "uuid". The
 * "type" tag ("ref", "new" or "shared") comes first, followed by the fields of that subclass.
 */
package com.garvivel.profiles

import com.google.gson.stream.JsonWriter
import com.garvivel.model.Gender

object ProfileJsonWriter {
    /**
     * Exhaustive over the sealed Profile subclasses. A ReferenceProfile adds only its type tag,
     * because its uuid is written by the caller.
     */
    fun writeProfile(writer: JsonWriter, profile: Profile) {
        when (profile) {
            is ReferenceProfile -> {
                   writer.name("type").value("ref")
            }
            is NewProfile -> {
                writer.name("type").value("new")
                writer.name("name").value(profile.name)
                writer.name("gender").value(
                        when (profile.gender) {
                            Gender.BOY -> "male"
                            Gender.GIRL -> "female"
                        })
                // A null birthDate passes a null String here, which makes the JsonWriter emit a
                // JSON null.
                writer.name("birth_date").value(profile.birthDate?.toString())
                writer.name("locale").value(profile.locale.toString())
                writer.name("timezone").value(profile.timeZone.id)
            }
            is SharedProfile -> {
                writer.name("type").value("shared")
                writer.name("name").value(profile.name)
                writer.name("locale").value(profile.locale.toString())
                writer.name("timezone").value(profile.timeZone.id)
            }
        }
    }
}
