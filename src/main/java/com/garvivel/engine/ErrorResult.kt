/*
 * An analysis outcome that reports failure with only a message.
 */
package com.garvivel.engine

class ErrorResult(message: String) : AnalysisResult(message)
