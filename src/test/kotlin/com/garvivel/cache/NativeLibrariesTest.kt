package com.garvivel.cache

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.io.File

class NativeLibrariesTest {

    @Test
    fun libraryThatDidNotLoadIsNotReportedLoaded() {
        assertFalse(NativeLibraries.loadLibrary("garvivel-missing", false))
        // Asked twice, so a failed load must not be remembered as loaded.
        assertFalse(NativeLibraries.loadLibrary("garvivel-missing", false))

        // A file found on the classpath that is no library fails to link.
        val classes = File(NativeLibrariesTest::class.java.protectionDomain.codeSource.location.toURI())
        File(classes, "garvivel-broken.so").writeText("not a library")
        assertFalse(NativeLibraries.loadLibrary("garvivel-broken", false))
        // With the second argument true, the same failure throws IllegalStateException instead of
        // returning false.
        assertThrows(IllegalStateException::class.java) { NativeLibraries.loadLibrary("garvivel-broken", true) }
    }
}
