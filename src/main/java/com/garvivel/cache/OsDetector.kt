/*
 * Maps the os.name property to an OperatingSystem family by lowercase prefix: windows, mac or
 * darwin, and linux. A missing property or any other name throws UnsupportedOperationException;
 * NativeLibraries reads the result lazily to choose library file extensions.
 */
package com.garvivel.cache

import java.util.Locale

/**
 * Detect the operating system family from the "os.name" system property.
 */
internal object OsDetector : () -> OperatingSystem {

    override fun invoke(): OperatingSystem {
        val osName = System.getProperty("os.name")
        val family = osName
                ?.lowercase(Locale.ROOT)
                ?.let { osName ->
                    when {
                        osName.startsWith("windows") -> OperatingSystem.Windows
                        osName.startsWith("mac") || osName.startsWith("darwin") -> OperatingSystem.OSX
                        osName.startsWith("linux") -> OperatingSystem.Linux
                        else -> null
                    }
                }

        if (family == null) {
            throw UnsupportedOperationException("Unsupported OS family")
        }

        return family
    }
}
