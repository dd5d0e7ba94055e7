package com.garvivel.cache

enum class OperatingSystem(private vararg val extensions: String) {
    /**
     * OSX lists dylib before jnilib, and that is the lookup order.
     */
    Windows("dll"),
    OSX("dylib", "jnilib"),
    Linux("so");

    /**
     * Native library file extensions, in lookup order.
     */
    fun extensions(): List<String> = extensions.toList()
}
