/*
 * Tells whether a name lies under the category package prefix.
 */
package com.garvivel.cache

object CategoryChecks {

    @JvmStatic
    fun isCategory(name: String): Boolean {
        return name.startsWith("com.garvivel.category.")
    }
}
