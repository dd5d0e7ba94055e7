package com.garvivel.xol

/**
 * Outcome of applying a list update, by the code the native XOUpdater.apply returns.
 */
enum class UpdateResult(val code: Int) {
    /**
     * The codes are explicit, so reordering entries does not change how native results map.
     */
    OK(0), ERROR(1), RESTART(2)
}
