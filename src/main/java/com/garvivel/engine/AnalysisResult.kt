/*
 * Sealed base for analysis outcomes; each keeps a private message string.
 */
package com.garvivel.engine

sealed class AnalysisResult(private val message: String)
