/*
 * Casts an Item to a requested class, giving null when it does not match, and offers a helper that
 * throws AssertionError.
 */
package com.garvivel.cache

import com.garvivel.model.Item
import kotlin.reflect.KClass

object ClassCasts {

    @JvmStatic
    fun <T : Any> cast(klass: KClass<T>, item: Item?): T? =
        if (klass.java.isInstance(item)) {
            klass.java.cast(item)
        } else {
            null
        }

    @JvmStatic
    fun fail(message: String): Nothing = throw AssertionError(message)
}
