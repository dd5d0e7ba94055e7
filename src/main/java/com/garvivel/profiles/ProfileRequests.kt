/*
 * Builds HttpRequest2 POST requests for the license and profile setup endpoints. The license
 * request is a set of form-style body parameters, with defaults filled in from the running JVM.
 * The profiles request carries a token header and a JSON array body. Each element of that array is
 * an object that begins with "uuid", followed by the fields written by ProfileJsonWriter.
 */
package com.garvivel.profiles

import com.google.gson.stream.JsonWriter
import com.garvivel.cache.DeviceType
import com.garvivel.net.error.HttpRequest2
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlin.jvm.JvmStatic

object ProfileRequests {
    fun createLicenseRequest(email: String, password: String,
                             product: String, version: String,
                             deviceId: String, deviceName: String,
                             deviceType: DeviceType,
                             osVersion: String? = null,
                             locale: Locale? = null,
                             iccid: String? = null): HttpRequest2 {
        with(HttpRequest2.post("license")) {
            addBodyParameter("email", email)
            addBodyParameter("password", password)
            // When no locale is passed, the JVM default at call time is used, for example "en_US".
            addBodyParameter("locale", (locale ?: Locale.getDefault()).toString())
            addBodyParameter("product", product)
            addBodyParameter("version", version)
            addBodyParameter("device_id", deviceId)
            addBodyParameter("device_name", deviceName)
            addBodyParameter("device_family", when (deviceType) {
                DeviceType.PHONE -> "phone"
                DeviceType.TABLET -> "tablet"
                DeviceType.COMPUTER -> "computer"
            })
            // Falls back to the JVM "os.version" system property.
            addBodyParameter("os_version", osVersion ?: System.getProperty("os.version"))
            // "--" is sent whenever no iccid is given.
            addBodyParameter("iccid", iccid ?: "--")
            return this
        }
    }

    @JvmStatic
    fun createProfilesRequest(token: String, profiles: Iterable<Profile>): HttpRequest2 {
        with(HttpRequest2.post("setup/profiles")) {
            setHeader("X-Software-Token", token)

            // The JSON is buffered in memory as UTF-8 so that it can be attached as a raw byte
            // body.
            val baos = ByteArrayOutputStream()
            val writer = JsonWriter(OutputStreamWriter(baos, StandardCharsets.UTF_8))
            writer.beginArray()
            profiles.forEach {
                with(writer) {
                    beginObject()
                    name("uuid").value(it.uuid)
                    // Writes "type" and the subclass fields into the object opened just above.
                    ProfileJsonWriter.writeProfile(this, it)
                    endObject()
                }
            }
            writer.endArray()
            // Closing flushes the OutputStreamWriter into baos. Without this the buffer could
            // still be empty or partial when it is read below.
            writer.close()

            // After a successful close the buffer holds at least "[]", even for an empty iterable,
            // so the body is set in every case.
            if (baos.size() > 0) {
                setRawBody(baos.toByteArray(), "application/json;charset=UTF-8")
            }

            return this
        }
    }
}
