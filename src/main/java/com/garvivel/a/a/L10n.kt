package com.garvivel.a.a

import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Message lookup in a catalog keyed by the source text.
 */
object L10n {
    /**
     * The translation of [msgid] in [rb], or [msgid] itself when the catalog has no entry.
     */
    fun translate(rb: ResourceBundle, msgid: String): String =
        try {
            // An entry that is not a String also gives msgid; a missing key throws and is caught
            // below.
            rb.getObject(msgid) as? String ?: msgid
        } catch (e: MissingResourceException) {
            msgid
        }
}
