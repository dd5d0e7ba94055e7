/*
 * Bundles an on/off flag, TimeSettings and an optional TimeInterval for one policy.
 */
package com.garvivel.quota.schedule

interface TimeConfig {
    val isEnabled: Boolean
    val settings: TimeSettings
    val interval: TimeInterval?
}
