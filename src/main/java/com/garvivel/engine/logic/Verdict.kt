/*
 * Outcome of computeSimilarity: whether the strongest slot is positive, plus its share.
 */
package com.garvivel.engine.logic

internal class Verdict(val positive: Boolean, val confidence: Float)
