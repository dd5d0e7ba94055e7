/*
 * Change record specialised to WebFilterSettings that passes the timestamp, both copies and the
 * changed property keys unchanged to Change.
 */
package com.garvivel.model

class WebFilterSettingsChange (timestamp: Long,
                         oldItem: WebFilterSettings,
                         newItem: WebFilterSettings,
                         changedKeys: Set<String>
) : Change<WebFilterSettings>(timestamp, oldItem, newItem, changedKeys)
