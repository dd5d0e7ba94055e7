package com.garvivel.cache

import com.garvivel.model.Item
import kotlin.reflect.KClass

object ClassCasts {

    @JvmStatic
    fun <T : Any> cast(klass: KClass<T>, item: Item?): T? =
        if (klass.java.isInstance(item)) {
            val castTypedItem = klass.java.cast(item)
            castTypedItem
        } else {
            null
        }

    @JvmStatic
    fun fail(message: String): Nothing = throw AssertionError(message)
}
