package com.garvivel.engine

import com.garvivel.cache.MediaTypes
import com.garvivel.engine.dictionary.Dictionary
import com.garvivel.engine.dictionary.createWrapper
import com.garvivel.engine.logic.ContentRating
import com.garvivel.engine.logic.LanguageResult
import com.garvivel.engine.logic.ScoringMode
import com.garvivel.engine.logic.TextAnalyzer
import com.garvivel.engine.logic.WebContent
import com.garvivel.engine.logic.WordStatistics
import com.google.common.net.MediaType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.util.zip.GZIPOutputStream

class ContentAnalyzerTest {

    private fun analyze(html: String, type: MediaType = MediaTypes.HTML): AnalysisResult =
        analyze(html.toByteArray(), type, WebContent.Encoding.IDENTITY)

    /**
     * The length given is the whole byte count, so the analyzer gets the full body whatever the
     * encoding.
     */
    private fun analyze(bytes: ByteArray, type: MediaType, encoding: WebContent.Encoding): AnalysisResult {
        val page = FetchedPage(WebContent(type, encoding, bytes, bytes.size), URI("http://localhost/"))
        // Every category is enabled, so a missing category means the page did not score for it,
        // not that it was switched off.
        return ContentAnalyzer.analyze(page, AnalysisConfig(dictionary, CategorySet(*Category.entries.toTypedArray())))
    }

    private val casino = "<html><head><title>Online casino</title></head><body><p>Play poker and roulette " +
            "at the best casino, win the jackpot with every bet.</p></body></html>"

    @Test
    fun pageGetsItsCategoryFromShippedDictionary() {
        val result = analyze(casino)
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
        // Two words are under the minimum, so the result is an error, neither a pass nor a block.
        assertInstanceOf(ErrorResult::class.java, analyze("<html><body>casino poker</body></html>"))
    }

    @Test
    fun pageCharsetIsHonouredOrSkipped() {
        // A legal charset name that this Java does not support is skipped like an illegal one.
        val unsupported = analyze(casino, MediaType.parse("text/html; charset=x-no-such-charset"))
        assertTrue(Category.Casino in assertInstanceOf(BlockResult::class.java, unsupported).details.categories)
        // Compressed text is decoded in the charset its type names.
        val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(casino.toByteArray(Charsets.UTF_16)) } }
        // The gzip layer is undone first, then the bytes are decoded as the UTF-16 that the type
        // names.
        val gzip = analyze(zipped.toByteArray(), MediaType.parse("text/plain; charset=UTF-16"), WebContent.Encoding.GZIP)
        assertTrue(Category.Casino in assertInstanceOf(BlockResult::class.java, gzip).details.categories)
    }

    @Test
    fun section2257NoticeBlocksThePage() {
        // Keyword at the very first byte, marker in the first 90 bytes; then both far from the start.
        for (page in listOf("Record 2257 kept by the owner of this site", "<html><body>${"<p>welcome</p>".repeat(20)}" +
                "<p>18 U.S.C. 2257 Record-Keeping Requirements Compliance Statement</p></body></html>"))
            // The second page has 20 × 14 + 12 = 292 bytes before the statement, well past the
            // first 90.
            assertTrue(Category.Porn in assertInstanceOf(BlockResult::class.java, analyze(page)).details.categories, page)
    }

    @Test
    fun safeSurfLabelsRaiseTheirAxes() {
        // Two SafeSurf axes are given, with levels 9 and 5; ContentRating turns them into the
        // scores asserted below.
        val label = "(PICS-1.1 \"http://www.classify.org/safesurf/\" l gen true for \"http://localhost/\" r (SS~~002 9 SS~~005 5))"
        val rating = ContentRating(label)
        assertEquals(0.2f, rating.scoreFor(Category.Porn))
        assertEquals(0.11f, rating.scoreFor(Category.Violence))
    }

    @Test
    fun requestedScoringModeIsUsed() {
        // Most weight on the third column: negative for simple scoring, positive for sensibility.
        val vectors = Array(Category.COUNT) { FloatArray(4) }.also { it[Category.Casino.ordinal] = floatArrayOf(1f, 1f, 2f, 0f) }
        // Both modes get the same statistics and inputs, so the mode alone decides the outcome.
        fun score(mode: ScoringMode) = TextAnalyzer.scoreCategories(TextAnalyzer, WordStatistics(10, 10, vectors),
            CategorySet(Category.Casino), null, LanguageResult(null, null), mode, 0).categories
        assertFalse(Category.Casino in score(ScoringMode.Simple))
        assertTrue(Category.Casino in score(ScoringMode.Sensibility))
    }

    companion object {
        // The start loads ./dict with this password; the shipped data has no cipher.
        private val dictionary = Dictionary().apply { load(File("dict"), createWrapper("com.vendor.app")) }
    }
}
