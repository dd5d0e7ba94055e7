package com.garvivel.engine

import com.garvivel.cache.MediaTypes
import com.garvivel.engine.dictionary.Dictionary
import com.garvivel.engine.dictionary.createWrapper
import com.garvivel.engine.logic.WebContent
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URI

class ContentAnalyzerTest {

    private fun analyze(html: String): AnalysisResult {
        val bytes = html.toByteArray()
        val page = FetchedPage(WebContent(MediaTypes.HTML, WebContent.Encoding.IDENTITY, bytes, bytes.size), URI("http://localhost/"))
        return ContentAnalyzer.analyze(page, AnalysisConfig(dictionary, CategorySet(*Category.entries.toTypedArray())))
    }

    @Test
    fun pageGetsItsCategoryFromShippedDictionary() {
        val result = analyze("<html><head><title>Online casino</title></head><body><p>Play poker and roulette " +
                "at the best casino, win the jackpot with every bet.</p></body></html>")
        val block = assertInstanceOf(BlockResult::class.java, result)
        assertTrue(Category.Casino in block.details.categories)
        assertFalse(block.details.categories.recording())
    }

    @Test
    fun wordFilterReportsItsCategory() {
        val result = analyze("<html><body><p>Free xxx porn videos, every day and night</p></body></html>")
        assertTrue(Category.Porn in assertInstanceOf(BlockResult::class.java, result).details.categories)
    }

    @Test
    fun pageUnderMinimumOfWordsIsAnError() {
        assertInstanceOf(ErrorResult::class.java, analyze("<html><body>casino poker</body></html>"))
    }

    companion object {
        // The start loads ./dict with this password; the shipped data has no cipher.
        private val dictionary = Dictionary().apply { load(File("dict"), createWrapper("com.vendor.app")) }
    }
}
