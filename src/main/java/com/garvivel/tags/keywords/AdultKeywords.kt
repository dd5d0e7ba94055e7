/*
 * Flags a domain whose last label exactly matches a fixed keyword set.
 */
package com.garvivel.tags.keywords

import kotlin.jvm.JvmStatic

object AdultKeywords {

    private val adultKeywords = hashSetOf(
        "xxx",
        "sexy",
        "adult",
        "porn",
        "sex",
        "webcam",
        "tube",
        "cam"
    )

    /**
     * Check if the given domain is an adult domain.
     */
    @JvmStatic
    fun isAdultDomain(domain: String?): Boolean {
        if (domain.isNullOrEmpty() || domain.endsWith(".") || domain.length < 2)
            return false

        // With no dot the whole name is compared, so "porn" matches, while "example.com" compares
        // only "com" and does not match.
        val dot = domain.lastIndexOf('.')
        val tld = if (dot < 0) domain else domain.substring(dot + 1)
        return adultKeywords.contains(tld)
    }

}
