/*
 * Streams a JSON array of profile objects into ProfileListItem values and returns them sorted.
 * Each object is read field by field. Entries without a usable name or uuid are dropped rather
 * than rejected.
 */
package com.garvivel.profiles

import com.google.gson.stream.JsonReader
import com.garvivel.json.JsonStrings
import com.garvivel.cache.ClassCasts
import com.garvivel.model.Gender

object ProfileListParser {
    fun readProfiles(reader: JsonReader): List<ProfileListItem> {
        return arrayListOf<ProfileListItem>().apply {
            reader.beginArray()

            while (reader.hasNext()) {
                // Reset for each array element so that values from the previous object cannot leak
                // in.
                var uuid: String? = null
                var name: String? = null
                var gender: Gender? = null
                reader.beginObject()
                while (reader.hasNext()) {
                    // Unknown keys are skipped. A "gender" value other than "female" or "male",
                    // including an explicit null, goes to ClassCasts.fail.
                    when (reader.nextName()) {
                        "name" -> name = reader.nextString()
                        "uuid" -> uuid = reader.nextString()
                        "gender" -> gender = when (JsonStrings.readNullableString(reader)) {
                            "female" -> Gender.GIRL
                            "male" -> Gender.BOY
                            else -> ClassCasts.fail("unexpected gender")
                        }
                        else -> reader.skipValue()
                    }
                }
                // An entry whose name or uuid is missing or empty is silently left out. A missing
                // gender stays null.
                reader.endObject()

                (if (name.isNullOrEmpty() || uuid.isNullOrEmpty()) null else ProfileListItem(uuid, name, gender))?.let {
                    add(it)
                }
            }

            reader.endArray()

            // Uses ProfileListItem.compareTo, so "anna" sorts before "Bob".
            sort()
        }
    }
}
