/*
 * Turns dictionary matches into per-category evidence and then into signed category scores.
 * buildStats sums each matched word's category updates into four-slot vectors and counts the
 * matches. scoreCategories reads those vectors and picks a confidence by scoring mode. It blends
 * that confidence with a word-count score, the content rating and the language confidence, and
 * stores the result with its sign marking the verdict.
 */
package com.garvivel.engine.logic

import com.garvivel.engine.Category
import com.garvivel.engine.CategoryScores
import com.garvivel.engine.CategorySet
import com.garvivel.engine.dictionary.Dictionary
import com.garvivel.engine.dictionary.WordContainer

object TextAnalyzer {

    private val logWordCap = Math.log(50.0)
    private val logThree = Math.log(3.0)
    /**
     * wordCountScore divides by this so that 50 or more words map to exactly 1.0.
     */
    private val normalizer = logWordCap / logThree - 1.0

    /**
     * Each word's count is capped at 4. A word known to both the primary and the secondary
     * analyses is counted and applied twice. Index 0 is used when no primary language was
     * detected, and the lookup for it must exist, since !! throws NullPointerException otherwise.
     */
    @JvmStatic
    fun buildStats(words: WordContainer, language: LanguageResult, dictionary: Dictionary, extra1: Int, extra2: Int): WordStatistics {
        val wordCountCap = 4
        assert(wordCountCap > 0)

        var totalWordCount = 0
        var uniqueWordCount = 0
        // One vector of four signal slots per category, indexed by ordinal; scoreCategories treats
        // slots 0 and 1 as positive evidence.
        val catVectors = Array(Category.COUNT) { FloatArray(4) }

        val primaryLookup = dictionary.getAnalyses(language.primary?.index ?: 0)!!
        val secondaryLookup = language.secondary?.run { dictionary.getAnalyses(index) }

        for ((word, wordCount) in words) {
            val cappedWordCount = Math.min(wordCountCap, wordCount.count)

            val primaryUpdate = primaryLookup[word]

            if (primaryUpdate != null) {
                uniqueWordCount++
                totalWordCount += cappedWordCount
                primaryUpdate.apply(catVectors, cappedWordCount)
            }
            
            secondaryLookup?.let { dict ->
                val secondaryUpdate = dict[word]

                if (secondaryUpdate != null) {
                    uniqueWordCount++
                    totalWordCount += cappedWordCount
                    secondaryUpdate.apply(catVectors, cappedWordCount)
                }
            }
        }

        return WordStatistics(totalWordCount, uniqueWordCount, catVectors)
    }

    /**
     * Only categories in the given set get a score. The stored value is the final score, negated
     * when the verdict is negative, so the sign carries the verdict and the magnitude its
     * strength.
     */
    @JvmStatic
    fun scoreCategories(
        analyzer: TextAnalyzer,
        wordStats: WordStatistics,
        categories: CategorySet,
        rating: ContentRating?,
        language: LanguageResult,
        mode: ScoringMode,
        threshold: Int
    ): CategoryScores {
        return CategoryScores(languageResult = language).apply {
            for (category in Category.all()) {
                if (category !in categories) continue

                var positive = false
                var finalScore = 0.0f

                val signals = wordStats.categoryVectors[category.ordinal]

                // no word signals: fall back to the rating score if it is high enough
                if (signals[0] == 0.0f && signals[1] == 0.0f && signals[2] == 0.0f && signals[3] == 0.0f) {
                    // Without word evidence, a missing rating or one below 0.25 leaves the score
                    // at zero.
                    if (rating != null && rating.scoreFor(category) >= 0.25f) {
                        positive = true
                        finalScore = rating.scoreFor(category)
                    }
                } else {
                    var confidence: Float
                    val weights: FloatArray

                    when (mode) {
                        // Confidence is the share of the total held by slots 0 and 1. E.g. signals
                        // [2, 1, 3, 0] give 3/6 = 0.5, which is above 0.36, so the verdict is
                        // positive.
                        ScoringMode.Sensibility -> {
                            weights = floatArrayOf(1f, 1f, 1f, 1f)

                            var total = 0.0f

                            for (i in signals.indices) {
                                total += signals[i] * weights[i]
                            }

                            var good = 0.0f

                            for (i in 0..1) {
                                good += signals[i] * weights[i]
                            }

                            confidence = good / total
                            positive = confidence > 0.36f
                        }
                        ScoringMode.Links -> {
                            // Slots 0 and 1 are halved before comparing, so positive evidence must
                            // be stronger to win. E.g. [4, 0, 3, 0] becomes [2, 0, 3, 0], slot 2
                            // wins, confidence is 3/5 = 0.6 and the verdict is negative.
                            weights = floatArrayOf(0.5f, 0.5f, 1f, 1f)

                            val verdict = computeSimilarity(signals, weights)
                            positive = verdict.positive
                            confidence = verdict.confidence
                        }
                        else -> {
                            weights = floatArrayOf(1f, 1f, 1f, 1f)

                            val verdict = computeSimilarity(signals, weights)
                            positive = verdict.positive
                            confidence = verdict.confidence
                        }
                    }

                    // -1 marks a missing rating and always fails the 0.25 test below.
                    val originBase = rating?.scoreFor(category) ?: -1.0f

                    val localFirst = language.primary?.confidence ?: 0.0f

                    var result = 0.0f

                    // A rating of at least 0.25 overrides a negative word verdict outright.
                    // Otherwise the score averages the available parts, and the language
                    // confidence joins only above 0.25. E.g. confidence 0.5, word score 0.39,
                    // rating 0.6 and language 0.8 give 2.29/4 ≈ 0.57.
                    if (originBase >= 0.25f) {
                        if (!positive) {
                            result = originBase
                            positive = true
                        } else if (localFirst > 0.25f) {
                            result = (confidence + wordCountScore(wordStats) + originBase + localFirst) / 4.0f
                        } else {
                            result = (confidence + wordCountScore(wordStats) + originBase) / 3.0f
                        }
                    } else if (localFirst > 0.25f) {
                        result = (confidence + wordCountScore(wordStats) + localFirst) / 3.0f
                    } else {
                        result = (confidence + wordCountScore(wordStats)) / 2.0f
                    }

                    finalScore = result
                }

                if (positive) {
                    setScore(category, finalScore)
                } else {
                    setScore(category, -finalScore)
                }
            }
        }
    }

    /**
     * Finds the slot with the largest product of signal and weight; ties keep the earlier slot.
     * The verdict is positive when that slot is 0 or 1, and confidence is its product's share of
     * the summed products.
     */
    private fun computeSimilarity(left: FloatArray, right: FloatArray): Verdict {
        var maxIndex = 0
        var maxValue = 0.0f
        var total = 0.0f

        for (i in 0 until left.size) {
            val value = left[i] * right[i]

            if (value > maxValue) {
                maxIndex = i
                maxValue = value
            }

            total += value
        }

        return Verdict(maxIndex < 2, maxValue / total)
    }

    /**
     * Maps the total word count to 0..1 on a log scale. Counts up to 3 give 0, because negatives
     * and the negative infinity from log 0 are clamped. A count of 9 gives (2 − 1) / 2.56 ≈ 0.39,
     * and 50 or more give 1.
     */
    private fun wordCountScore(stats: WordStatistics): Float {
        var value = if (stats.wordCount >= 50) {
            logWordCap
        } else {
            Math.log(stats.wordCount.toDouble())
        }

        value = value / logThree - 1.0
        value = Math.max(value, 0.0)
        value /= normalizer
        return value.toFloat()
    }
}
