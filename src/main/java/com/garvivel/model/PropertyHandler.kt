/*
 * Pairs an item setter with the getter used to detect changes.
 */
package com.garvivel.model

class PropertyHandler<T : Item>(val getter: (T) -> Any?, val setter: (T) -> Unit)
