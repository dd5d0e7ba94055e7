package com.garvivel.lists.update

/** The outcome of the request chain that ends filtering: none of the later filters or analysis run. */
enum class FilterMode {
    /**
     * Either value stops the chain, so any value added here also skips later filters.
     */
    DISABLED, WHITELIST
}
