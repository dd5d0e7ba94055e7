package com.garvivel.engine

/**
 * Content categories. The ordinal is the category byte of the dictionary tables and the bit of
 * the matching XOL list flag, so the order must not change.
 */
enum class Category {
    Porn, Violence, Drug, Casino;

    companion object {

        /**
         * COUNT is 4; anything sized by it changes when a category is added.
         */
        @JvmField
        val COUNT = entries.size

        @JvmStatic
        fun all(): List<Category> = entries
    }

}
