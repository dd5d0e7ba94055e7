/*
 * Loads each native library by name once per process, first from a remembered directory and file
 * extension and otherwise from the system class path. loadLibrary checks the loaded set, asks
 * findLibrary for a file and passes it to System.load. It records the name only when linking
 * succeeds. The first class-path hit fixes the directory and extension that later lookups try
 * first. loadLibrary and findLibrary are synchronized on this object, which guards that shared
 * state.
 */
package com.garvivel.cache

import java.io.File
import java.net.URISyntaxException
import java.net.URL
import org.slf4j.LoggerFactory

object NativeLibraries {

    private val LOG = LoggerFactory.getLogger(NativeLibraries::class.java)

    /**
     * Holds names that linked; a failed name is not added, so a later call tries it again.
     */
    private val loadedLibraries = HashSet<String>()
    private val osType by lazy(OsDetector)
    private val archType by lazy(ArchDetector)
    fun getArch() = archType

    /**
     * Each is set only while still null, by the first class-path match, and never reset; until
     * both are set the preferred-directory check is skipped.
     */
    private var libraryDir: File? = null
    private var libraryExtension: String? = null

    private fun loadFromFile(file: File): Boolean {
        val libPath = file.absolutePath

        try {
            LOG.info("Loading native library \"{}\"", libPath)
            System.load(libPath)
            LOG.trace("Library \"{}\" loaded.", file.name)
            return true
        } catch (error: UnsatisfiedLinkError) {
            LOG.error("System.load failed to link library {}", libPath, error)
            return false
        }
    }

    @Synchronized
    private fun findLibrary(libName: String): File? {
        val libPreferredDir = libraryDir
        val libPreferredExtension = libraryExtension

        if (libPreferredDir != null && libPreferredExtension != null) {

            val file = File(libPreferredDir, "$libName.$libPreferredExtension")

            if (file.exists()) {
                return file
            }
        }

        for (extension in osType.extensions()) {
            val libPath = "$libName.$extension"

            // Tries the bare file name at the class-path root first, then under a folder named by
            // the architecture value's string form.
            val url: URL? = ClassLoader.getSystemResource(libPath)
                    ?: ClassLoader.getSystemResource("${getArch()}/$libPath")

            if (url != null) {
                try {
                    // File(URI) throws IllegalArgumentException for URIs that are not plain files,
                    // such as jar entries; the loop then goes on to the next extension.
                    val libFile = File(url.toURI())

                    if (libraryExtension == null) {
                        libraryExtension = extension
                    }
                    if (libraryDir == null) {
                        libraryDir = libFile.parentFile
                    }

                    return libFile
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }
        }

        return null
    }

    /**
     * Load a native library.
     *
     * @param libName        The name of the library.
     * @param failureIsError Whether an error should be raised upon a loading failure.
     * @return `true` if the library loaded. If an error occurs, an exception will be thrown if the failureIsError parameter is true, or `false` will be returned otherwise.
     */
    @JvmStatic
    @Synchronized
    fun loadLibrary(libName: String, failureIsError: Boolean): Boolean {
        if (loadedLibraries.contains(libName)) {
            return true
        }

        val lib = findLibrary(libName)?.let {
            loadFromFile(it)
        }

        // lib is null when no file was found and false when linking failed; both take the failure
        // branch.
        return if (lib == true) {
            loadedLibraries.add(libName)
            true
        } else if (failureIsError) {
            throw IllegalStateException("Required library $libName not found in classpath or failed to link.")
        } else {
            false
        }
    }
}
