package com.garvivel.cache

import com.google.common.net.MediaType

/**
 * The top type is not checked, and the subtype is compared ignoring case.
 */
fun isJavascript(type: MediaType) = "javascript".equals(type.subtype(), ignoreCase = true)
fun isHtml(type: MediaType) = type.`is`(MediaTypes.HTML) || type.`is`(MediaTypes.XHTML)
fun isJson(type: MediaType) = type.`is`(MediaTypes.JSON)
fun isText(type: MediaType) = type.`is`(MediaType.ANY_TEXT_TYPE)

/**
 * Text types that carry no page text: scripts (CSS is checked apart by the caller).
 */
val MediaType.isExcludedTextType get() = isJavascript(this)
