/*
 * Writes pairs as name=value joined by '&', with each part escaped by Guava's form parameter
 * escaper, which turns spaces into '+'. For example, a="x y" and b="" give a=x+y&b=.
 */
package com.garvivel.webclient.body

import com.google.common.net.UrlEscapers

class UrlEncodedBodyWriter: BodyWriter() {
    /**
     * Stays false until the first name is written, so '&' only precedes later names.
     */
    private var first = false

    override val contentType: String
        get() = "application/x-www-form-urlencoded;charset=UTF-8"
    private fun encode(s: String): String = UrlEscapers.urlFormParameterEscaper().escape(s)

    override fun writeName(name: String, value: String?, last: Boolean) {
        if (first)
            appendAscii('&')
        else
            first = true
        writeUtf8(encode(name))
        appendAscii('=')
    }

    override fun writeValue(v: String) {
        // An empty value writes nothing after '='.
        if (v.isNotEmpty())
            super.writeValue(encode(v))
    }

    override fun reset() {}

    override fun writeTrailer() {}
}
