/*
 * Decides content categories for a fetched page, and whether a media type can be analyzed at all.
 * analyze runs a fixed pipeline of early exits: a hasSection2257 check, parsing, a minimum word
 * count, the dictionary word filter, language detection with a coverage check against the
 * configured categories, word statistics, and finally category scoring. Each failing stage returns
 * an ErrorResult, or a BlockResult tagged with that stage's name.
 */
package com.garvivel.engine

import com.google.common.net.MediaType
import com.garvivel.cache.MediaTypes
import com.garvivel.cache.isHtml
import com.garvivel.cache.isJson
import com.garvivel.cache.isText
import com.garvivel.engine.logic.ContentRater
import com.garvivel.engine.logic.ContentRating
import com.garvivel.engine.logic.ScoringMode
import com.garvivel.engine.logic.TextAnalyzer
import com.garvivel.engine.logic.WebContentParser
import com.garvivel.engine.logic.collectLanguageWords
import com.garvivel.engine.logic.detectLanguage
import kotlin.jvm.JvmStatic

object ContentAnalyzer {

    @JvmStatic
    fun analyze(page: FetchedPage, config: AnalysisConfig): AnalysisResult {
        // Check if there is a strong indication of a porn website
        if (config.hasCategory(Category.Porn) && hasSection2257(page))
            // This runs before parsing, so a marked page is never parsed, but only when Porn is
            // among the configured categories.
            return BlockResult("USC", null, Category.Porn)

        // Try to retrieve the text and images from the page
        val doc = WebContentParser.parse(page.content, 0, 1769487) ?: return ErrorResult("document parsing failed")

        // Get list of words
        val words = doc.createWordContainer()
        doc.clearText()

        val pics = if (doc.pics != null) ContentRating(doc.pics) else null
        // minWords is 4, so a page yielding three parsed words stops here.
        if (words.size() < config.minWords)
            return ErrorResult("not enough words in parsed document to analyze")

        // Apply filters
        val categories = ContentRater.computeCategories(words, config.wordFilter)
        // A non-null result from the word filter blocks without any language detection.
        if (categories != null)
            return BlockResult("word-filter", categories)

        // Perform language detection
        val language = detectLanguage(words, config.wordFilter)
        val languageCategories = collectLanguageWords(words, language, config.wordFilter)

        // Ensure the language detection suggest harmful categories
        if (!config.matchesCategories(languageCategories))
            // No categories are passed, so the resulting CategorySet is empty and only the
            // language is attached.
            return BlockResult("coverage", language)

        // Calculate word scores
        val stats = TextAnalyzer.buildStats(words, language, config.wordFilter, 0, 0)
        if (stats.uniqueWordCount < config.minWords)
            return ErrorResult("Not enough recognized words to categorize")

        // Get the suggested content categories
        val determinedCategories = TextAnalyzer.scoreCategories(TextAnalyzer, stats, languageCategories, pics, language, ScoringMode.Simple, 0)
        return BlockResult("analyze", determinedCategories)
    }

    @JvmStatic
    fun isAnalyzable(type: MediaType?): Boolean {
        if (type == null)
            return false

        if (isJson(type))
            return true

        // HTML and JSON pass; any other text type passes unless it is CSS.
        if (isJson(type) || isHtml(type))
            return true

        return isText(type) && !type.`is`(MediaTypes.CSS)
    }

}
