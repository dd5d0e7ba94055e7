package com.garvivel.model

/** Reference to the blocked flag of a [FilterRule], used as the key of its handler. */
val BlockedProperty = FilterRule::blocked
