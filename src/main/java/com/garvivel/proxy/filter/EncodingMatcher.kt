/*
 * Reports whether an encoding name starts with any WebContent.Encoding label.
 */
package com.garvivel.proxy.filter

import com.garvivel.engine.logic.WebContent

class EncodingMatcher {
    fun isSupportedEncoding(name: String): Boolean {
        val it = WebContent.Encoding.values().iterator()
        while (it.hasNext()) {
            // Prefix test, so text after a label still matches.
            if (name.startsWith(it.next().label))
                return true
        }
        return false
    }
}
