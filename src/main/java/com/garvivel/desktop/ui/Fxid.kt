package com.garvivel.desktop.ui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * The node of the controller's loaded FXML whose fx:id is [name], or the property's name when
 * null; resolved on first access and cached.
 */
inline fun <reified T : Any> fxid(name: String? = null): ReadOnlyProperty<FXMLController, T> = fxid(name, T::class.java)

fun <T : Any> fxid(name: String?, type: Class<T>): ReadOnlyProperty<FXMLController, T> =
    object : ReadOnlyProperty<FXMLController, T> {
        // Cached per delegate, so each controller property resolves once.
        private var value: T? = null

        override fun getValue(thisRef: FXMLController, property: KProperty<*>): T {
            if (value == null) {
                val id = name ?: property.name
                // The loader must have loaded its FXML before first access, or the namespace lacks
                // the id.
                val uncast = thisRef.loader.namespace[id]
                    ?: throw IllegalArgumentException("Property $id of $thisRef was not resolved because there is no matching fx:id in ${thisRef.loader.location}")
                value = if (type.isInstance(uncast)) type.cast(uncast)
                    else throw IllegalArgumentException("Property $id of $thisRef did not resolve to the correct type. Check declaration in ${thisRef.loader.location}")
            }
            // Non-null here, because value was set above or an exception ended the call.
            return value!!
        }
    }
