/*
 * Runs on the dictionary's loading thread and builds a DictionaryData from files under the given
 * directory. It reads languages.def into the info table, then reads each language's file from the
 * analyse and postanalyse folders into that Language, then reads the post rule file named by the
 * dictionary's word-filter definition. Dictionary must store its definitions before submitting
 * this task, because the post rule step reads them back. Any exception leaves call and reaches the
 * Future's caller as an ExecutionException.
 */
package com.garvivel.engine.dictionary

import com.garvivel.engine.loading.FloatArrayUpdate
import com.garvivel.engine.loading.IntArrayUpdate
import com.garvivel.engine.loading.MatrixUpdate
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

/**
 * A loader for dictionary files
 *
 */
internal class DictionaryLoader(private val executor: ExecutorService, private val languages: Array<Language>, private val directory: File, private val arffReader: ArffReader, private val dictionary: Dictionary) : Callable<DictionaryData> {

    /**
     * Shuts the executor down on both success and failure so its single non-daemon thread can exit
     * once this task ends.
     */
    override fun call(): DictionaryData {
        try {
            return load()
        } finally {
            executor.shutdown()
        }
    }

    @Throws(IOException::class)
    private fun load(): DictionaryData {
        val data = DictionaryData()
        data.languages = languages
        val langDefFile = File(directory, "languages.def")
        // A missing languages.def fails the whole load, while missing per-language files below are
        // only skipped.
        if (!langDefFile.exists()) throw IOException("Language definition file not found in $directory")

        // Reading default languages.def
        val stream = FileInputStream(langDefFile)
        try {
            @Suppress("UNCHECKED_CAST")
            data.languageInfos = arffReader.readTable(stream) as Map<String, FloatArrayUpdate>?
        } finally {
            stream.close()
        }

        // Reading language data files
        val analysesDir = File(directory, "analyse")
        val statsDir = File(directory, "postanalyse")
        if (!analysesDir.isDirectory) throw IOException(
            "Cannot find valid analyze directory in : "
                    + directory
        )

        // These are the same Language objects passed in, so their analyses and statistics fields
        // are filled in place and stay null when a file is absent.
        for (lang in data.languages!!) {
            val fileName = lang.fileName

            // Loading analyze file
            val analyseFile = File(analysesDir, fileName)
            if (analyseFile.exists()) {
                val analyseStream = FileInputStream(analyseFile)
                try {
                    @Suppress("UNCHECKED_CAST")
                    lang.analyses = arffReader.readTable(analyseStream) as Map<String, MatrixUpdate>?
                } finally {
                    analyseStream.close()
                }
            }

            // Loading post analyze file
            val statsFile = File(statsDir, fileName)
            if (statsFile.exists()) {
                val statsStream = FileInputStream(statsFile)
                try {
                    lang.statistics = arffReader.readTable(statsStream) as EntryMap?
                } finally {
                    statsStream.close()
                }
            }
        }

        // load post rules
        var postRuleFile: File? = null
        // With no word-filter entry, postRules stays null.
        val wordFilterName = dictionary.getDefinition("word-filter")
        if (wordFilterName != null) postRuleFile = File(directory, wordFilterName)
        if (postRuleFile != null && postRuleFile.exists()) {
            val postRuleStream = FileInputStream(postRuleFile)
            try {
                @Suppress("UNCHECKED_CAST")
                data.postRules = arffReader.readTable(postRuleStream) as Map<String, IntArrayUpdate>?
            } finally {
                postRuleStream.close()
            }
        }

        Dictionary.log.debug("Dictionary loaded")
        return data
    }

}
