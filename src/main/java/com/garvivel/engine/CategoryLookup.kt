/*
 * Maps an ordinal back to its Category by linear scan; out-of-range values give null.
 */
package com.garvivel.engine

import kotlin.jvm.JvmStatic

object CategoryLookup {

    @JvmStatic
    fun fromOrdinal(value: Int): Category? {
        for (category in Category.values()) {
            if (category.ordinal == value) {
                return category
            }
        }
        return null
    }

}
