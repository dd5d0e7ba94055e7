/*
 * Holds a text value under a key, together with its Locale.
 */
package com.garvivel.net.report.model

import java.util.Locale

class LocalizedText(val key: String, val value: String, val locale: Locale)
