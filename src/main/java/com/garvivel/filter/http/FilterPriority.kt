package com.garvivel.filter.http

/**
 * HIGHEST is declared last, so it has the larger ordinal.
 */
internal enum class FilterPriority {
    NORMAL, HIGHEST
}
