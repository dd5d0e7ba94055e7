/*
 * Immutable holder pairing an activation key and its License with an active state.
 */
package com.garvivel.net.report.model

import com.garvivel.cache.NamedCount

class ActivationInfo(
    val key: String,
    val origin: NamedCount,
    val license: License,
    val isActive: Boolean,
    val token: String?,
)
