/*
 * Pairs fetched web content with the optional URI it came from.
 */
package com.garvivel.engine

import com.garvivel.engine.logic.WebContent
import java.net.URI

class FetchedPage(val content: WebContent, private val uri: URI?)
