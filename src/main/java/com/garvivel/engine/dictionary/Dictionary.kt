package com.garvivel.engine.dictionary

import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvivel.cache.LoggerWrapper
import com.garvivel.engine.loading.FloatArrayUpdate
import com.garvivel.engine.loading.IntArrayUpdate
import com.garvivel.engine.loading.LanguageDefinition
import com.garvivel.engine.loading.MatrixUpdate
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Open access Dictionary loading class.
 */
@Suppress("Unused")
open class Dictionary {

    private var definitions: Map<String, String>? = null

    private var loadTask: Future<DictionaryData>? = null

    /**
     * True once a load was submitted, even while it is still running or if it failed.
     */
    val isLoaded: Boolean
        get() = loadTask != null

    private val loadedData: DictionaryData?
        get() {
            val loadTask = this.loadTask
            var data: DictionaryData? = null
            try {
                // Blocks until loading ends; a cancelled task yields null instead of throwing.
                data = if (loadTask === null || loadTask.isCancelled) null else loadTask.get()
            } catch (ignore: InterruptedException) {
            } catch (e: ExecutionException) {
                // A failed load is logged on every access and each caller gets null.
                log.error("Library loading error", e)
            }
            return data
        }

    /**
     * Get post processing rules for languages.
     *
     * @return map of post rules or null if none.
     */
    val postRules: Map<String, IntArrayUpdate>?
        get() {
            val data = loadedData
            if (data != null) {
                return data.postRules
            }
            return null
        }

    /**
     * Get language infos for languages.
     *
     * @return map of language infos or null if none loaded
     */
    val languageInfos: Map<String, FloatArrayUpdate>?
        get() {
            val data = loadedData
            if (data != null) {
                return data.languageInfos
            }
            return null
        }

    /**
     * Get managed language count by this Dict.
     *
     * @return managed language count by this Dict
     */
    val languageCount: Int
        get() {
            val data = loadedData
            if (data != null) {
                val languages = data.languages
                if (languages != null) {
                    return languages.size
                }
            }
            return 0
        }

    /**
     * Cancel this dictionary and release data. If already cancelled then no-op
     *
     * @return always true
     */
    protected open fun cancel(): Boolean {
        // Interrupts the loader thread if it is running; afterwards isLoaded is false.
        if (loadTask != null) loadTask!!.cancel(true)
        loadTask = null
        return true
    }

    /**
     * Get language at specified index.
     *
     * @param languageIndex language index in [0,[.getLanguageCount]]
     * @return Language at specified index
     */
    private fun getLanguage(languageIndex: Int): Language? {
        val data = loadedData
        if (data != null) {
            val languages = data.languages
            if (languages != null) {
                // Out-of-range indexes give null instead of throwing.
                return languages.getOrNull(languageIndex)
            }
        }
        return null
    }

    /**
     * Return the statistics of an given language
     *
     * @param languageIndex language index in [0,[.getLanguageCount]]
     * @return language statistics or null if language not loaded
     */
    fun getStatistics(languageIndex: Int): EntryMap? {
        val language = getLanguage(languageIndex)
        if (language != null) {
            return language.statistics
        }
        return null
    }

    /**
     * Return Analyses matrix of given language
     *
     * @param languageIndex language index in [0,[.getLanguageCount]]
     * @return language analyses matrix or null if language not loaded
     */
    fun getAnalyses(languageIndex: Int): Map<String, MatrixUpdate>? {
        val language = getLanguage(languageIndex)
        if (language != null) {
            return language.analyses
        }
        return null
    }

    /**
     * Return definition for given key
     *
     * @param key the key for the request definition
     * @return definition for given key or null if not in loaded definitions
     */
    internal fun getDefinition(key: String): String? {
        if (definitions != null) {
            return definitions!![key]
        }
        return null
    }

    /**
     * Load the library dictionary data.
     *
     * @param directory         the directory where to load data
     * @param streamTransformer a transformer for wrapping resource streams
     */
    fun load(directory: File,
             streamTransformer: Function3<InputStream, CipherAlgorithm, Int, InputStream>) {
        // Wraps the transformer in an ArffReader used for data.def and every data file.
        load(directory, ArffReader(streamTransformer))
    }

    protected open fun load(directory: File, arffReader: ArffReader) {
        val dataDefFile = File(directory, "data.def")
        // This check runs on the caller thread, so a missing data.def throws here instead of
        // inside the future.
        if (!dataDefFile.exists())
            throw IllegalArgumentException("Data definition file not found in $directory")
        // Loading default data.def
        val stream = arffReader.unwrapStream(FileInputStream(dataDefFile))
        try {
            val ldef = LanguageDefinition()
            log.trace("Loading Dictionary def")
            ldef.load(stream)
            log.trace("Dictionary def loaded")
            // Definitions must be set before submitting, because the loader reads word-filter from
            // them.
            definitions = ldef.files

            val languages = ldef.languages
            // One thread per load; DictionaryLoader shuts it down when done.
            val loadingExecutor = Executors.newSingleThreadExecutor(
                ThreadFactoryBuilder().setDaemon(false).setNameFormat("load-library-%d").build()
            )
            loadTask = loadingExecutor.submit(
                DictionaryLoader(loadingExecutor, languages, directory, arffReader, this)
            )
        } finally {
            stream.close()
        }
    }

    override fun toString(): String {
        var loadedLanguages = 0
        var maxLang = 0
        // Counting loaded languages
        val loadTask = this.loadTask
        // Reads only a finished task so toString never blocks waiting on the load.
        val data =
            if (loadTask === null || !loadTask.isDone) null else this.loadedData
        if (data !== null && data.languages !== null) {
            // Counts every entry of the array, so both numbers are the array size.
            for (lang in data.languages!!) {
                loadedLanguages++
            }
            maxLang = data.languages!!.size
        }
        return "Dictionary Map {\n\t- $loadedLanguages/$maxLang languages.\n}"
    }

    companion object {

        /**
         * Shared logger, also used by DictionaryLoader.
         */
        @JvmField
        val log = LoggerWrapper.getLoggerFor("com.xoolooengine", "library")

    }
}
