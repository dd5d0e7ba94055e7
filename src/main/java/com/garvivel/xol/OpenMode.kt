package com.garvivel.xol

/**
 * Which list a file holds; its ordinal is the mode handed to the native XOFile.create.
 */
enum class OpenMode {
    /**
     * White is mode 0 and Black is mode 1; reordering changes what the native call gets.
     */
    White, Black
}
