/*
 * Describes one outgoing HTTP request: its URL, an optional method, headers, and at most one body.
 * The body is either raw bytes or one built from added parameters in JSON or URL-encoded form.
 * Form fields are kept in a separate multimap. Instances come only from the companion factories,
 * and each starts with an "Accept: application/json" header. When no method is given, it is
 * inferred later from whether a body exists.
 */
package com.garvivel.net.error

import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Multimap

/**
 * The factory methods never pass bodyFormat, so requests created through them build JSON parameter
 * bodies.
 */
class HttpRequest2 @JvmOverloads private constructor(
    private val url: String,
    private val method: HttpMethod?,
    private val bodyFormat: BodyFormat = BodyFormat.JSON
) {
    private val headers = ArrayListMultimap.create<String, String>()
    private var body: RequestBody? = null
    private var formFields: Multimap<String, String>? = null

    init {
        headers.put("Accept", "application/json")
    }

    fun getUrl() = url

    val headerEntries: Collection<Map.Entry<String, String>>
        get() = headers.entries()

    /**
     * A null method only comes from create. The result then depends on the current body: POST once
     * a body has been set, otherwise GET. It can therefore change as parameters are added.
     */
    fun getMethod(): HttpMethod {
        if (method == null)
            return if (body != null) HttpMethod.POST else HttpMethod.GET
        return method
    }

    fun addHeader(name: String, value: String) {
        headers.put(name, value)
    }
    /**
     * Removes every existing value for the name, so a null value just deletes the header.
     */
    fun setHeader(name: String, value: String?) {
        headers.removeAll(name)
        if (value != null)
            headers.put(name, value)
    }

    /**
     * Fails with IllegalStateException if any body already exists, including one started by
     * addBodyParameter.
     */
    fun setRawBody(bytes: ByteArray, contentType: String) {
        if (body != null)
            error("Body already set.")
        body = RawRequestBody(bytes, contentType)
    }

    /**
     * These fields are stored apart from body and are not serialized by this class.
     */
    fun addFormField(name: String, value: String) {
        if (formFields == null)
            formFields = ArrayListMultimap.create()
        formFields!!.put(name, value)
    }

    fun getBody() = body
    fun getFormFields() = formFields
    /**
     * The first call picks the body type from bodyFormat. After setRawBody, addParameter throws
     * IllegalArgumentException. Once the body's bytes have been produced, it throws
     * IllegalStateException.
     */
    fun addBodyParameter(name: String, value: String?) {
        if (body == null) {
            body = when (bodyFormat) {
                BodyFormat.JSON -> JsonRequestBody()
                BodyFormat.URLENCODED -> FormRequestBody()
            }
        }
        body!!.addParameter(name, value)
    }

    companion object HttpRequestFactory {
        @JvmStatic
        fun post(url: String) = HttpRequest2(url, HttpMethod.POST)
        @JvmStatic
        fun put(url: String) = HttpRequest2(url, HttpMethod.PUT)
        @JvmStatic
        fun get(url: String) = HttpRequest2(url, HttpMethod.GET)
        @JvmStatic
        fun create(url: String) = HttpRequest2(url, null)
    }
}
