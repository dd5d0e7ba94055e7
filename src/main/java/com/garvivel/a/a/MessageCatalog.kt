package com.garvivel.a.a

import java.util.Collections
import java.util.Enumeration
import java.util.ResourceBundle

/**
 * Base of the compiled message catalogs (such as dashboard.Messages): the translations are the
 * entries of [table], keyed by the source text.
 */
abstract class MessageCatalog : ResourceBundle() {
    abstract val table: Map<String, Any>

    /**
     * Null for an unknown key lets ResourceBundle try a parent bundle, then throw
     * MissingResourceException.
     */
    override fun handleGetObject(key: String): Any? = table[key]

    override fun getKeys(): Enumeration<String> = Collections.enumeration(table.keys)
}
