/*
 * Maps the running machine to an Architecture value, first from the PROCESSOR_ARCHITECTURE
 * environment variable and then from the os.arch property, compared without case; names it does
 * not know throw UnsupportedOperationException.
 */
package com.garvivel.cache

internal object ArchDetector : () -> Architecture {

    override fun invoke(): Architecture {
        val osArch = System.getProperty("os.arch")

        // The environment variable wins over os.arch; any other value, or none, falls through to
        // the os.arch checks below.
        if (System.getenv("PROCESSOR_ARCHITECTURE") == "x86") {
            return Architecture.x86
        }
        if (System.getenv("PROCESSOR_ARCHITECTURE") == "AMD64") {
            return Architecture.x86_64
        }

        if ("x86".equals(osArch, ignoreCase = true) || "i386".equals(osArch, ignoreCase = true) || "i686".equals(osArch, ignoreCase = true)) {
            return Architecture.x86
        } else if ("x64".equals(osArch, ignoreCase = true) || "amd64".equals(osArch, ignoreCase = true) || "x86_64".equals(osArch, ignoreCase = true)) {
            return Architecture.x86_64
        } else if ("aarch64".equals(osArch, ignoreCase = true) || "arm64".equals(osArch, ignoreCase = true)) {
            return Architecture.aarch64
        }

        throw UnsupportedOperationException("Unsupported architecture: $osArch")
    }
}
