/*
 * Maps an encoding name to the WebContent.Encoding whose label matches it ignoring case, and falls
 * back to IDENTITY for null or unknown names.
 */
package com.garvivel.engine.logic

object EncodingLookup {

    @JvmStatic
    fun fromName(name: String?): WebContent.Encoding {
        if (name == null) return WebContent.Encoding.IDENTITY
        for (e in WebContent.Encoding.entries)
            if (name.equals(e.label, ignoreCase = true))
                return e
        return WebContent.Encoding.IDENTITY
    }

}
