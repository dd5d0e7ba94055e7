package com.garvivel.desktop.ui

/**
 * The URL, as a style sheet list wants it, of the resource [name] next to [type].
 */
fun stylesheet(type: Class<*>, name: String): String =
    (type.getResource(name) ?: throw IllegalArgumentException("resource file not found: '$name'")).toExternalForm()
