/*
 * Turns fetched web content into a WebDocument. HTML goes straight to WebDocument.parse.
 * JavaScript, JSON and other text are decompressed by transfer encoding and decoded with the media
 * type's charset or UTF-8; JSON is then flattened into plain text plus a list of links. Any
 * exception is logged and yields null, as does a media type that is neither HTML, script nor text.
 */
package com.garvivel.engine.logic

import com.google.common.net.MediaType
import com.garvivel.cache.ByteSearch
import com.garvivel.cache.TextChecks
import com.garvivel.cache.ClassCasts.fail
import com.garvivel.cache.isText
import com.garvivel.engine.logger
import com.garvivel.livemark.parser.WebDocument
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

object WebContentParser {

    @JvmStatic
    fun parse(content: WebContent, mediaInfo: Int, flags: Int): WebDocument? {
        return parseContent(content, flags)
    }

    private fun parseContent(content: WebContent, flags: Int): WebDocument? {
        try {
            val mediaType = content.mediaType
            val parseJS = content.isJavaScript()

            // HTML bytes are passed on undecompressed and undecoded, along with the transfer
            // encoding and the charset name.
            if (content.isDirectlyParsable()) {
                val charset = findCharset(mediaType)
                return WebDocument.parse(content.content, content.length, content.encoding, charset?.name(), flags)
            } else if (parseJS || isText(mediaType)) {
                val document = WebDocument()
                document.isJS = parseJS

                val charset = findCharset(mediaType)
                charset?.let { document.encoding = it.name() }

                // An empty body skips decoding and leaves the text unset.
                if (content.content.isNotEmpty()) {
                    when (content.encoding) {
                        // decodeText gives null on malformed input, and the fallback below skips
                        // IDENTITY, so the text then stays null.
                        WebContent.Encoding.IDENTITY -> {
                            document.text = decodeText(content.content, charset ?: StandardCharsets.UTF_8)
                        }

                        WebContent.Encoding.DEFLATE -> {
                            if (content.content.size > 2) {
                                // The first two bytes form a big-endian 16-bit value. A zlib
                                // header selects wrapped inflation, anything else raw deflate via
                                // nowrap. Bodies of two bytes or fewer skip this and reach the raw
                                // decode below.
                                val header = ((content.content[0].toInt() and 0xff) shl 8) + (content.content[1].toInt() and 0xff)

                                val noWrap = !isZlibHeader(header)

                                val inflater = Inflater(noWrap)

                                document.text = decodeStream(
                                    InflaterInputStream(ByteArrayInputStream(content.content, 0, content.length), inflater),
                                    "deflate",
                                    content.mediaType,
                                    charset ?: StandardCharsets.UTF_8
                                )

                                // Releases the inflater's native memory once the stream has been
                                // read.
                                inflater.end()
                            }
                        }

                        WebContent.Encoding.GZIP -> {
                            document.text = decodeStream(
                                GZIPInputStream(ByteArrayInputStream(content.content, 0, content.length)),
                                "gzip",
                                content.mediaType,
                                charset ?: StandardCharsets.UTF_8
                            )
                        }

                        else -> {}
                    }

                    // UNKNOWN encoding also reaches here with the text still null, so its bytes
                    // are decoded as if uncompressed.
                    if (document.text == null && content.encoding != WebContent.Encoding.IDENTITY) {
                        // decompression gave nothing: decode the raw bytes instead
                        document.text = decodeText(content.content, charset ?: StandardCharsets.UTF_8)
                    }
                }

                if (content.isJsonContent()) {
                    document.text?.let { json ->
                        try {
                            val text = StringBuilder()
                            val links = ArrayList<String>()

                            // Malformed JSON raises an IOException, which gson's
                            // MalformedJsonException extends. It is swallowed, so the undecoded
                            // JSON text stays as the document text.
                            val reader = JsonReader(StringReader(json))

                            // Tokens are walked flat without tracking structure, so nesting depth
                            // does not matter. The loop ends only at END_DOCUMENT or on an
                            // exception.
                            while (true) {
                                when (reader.peek()) {
                                    JsonToken.BEGIN_ARRAY -> reader.beginArray()
                                    JsonToken.END_ARRAY -> reader.endArray()
                                    JsonToken.BEGIN_OBJECT -> reader.beginObject()
                                    JsonToken.END_OBJECT -> reader.endObject()
                                    JsonToken.NAME -> reader.nextName()
                                    JsonToken.STRING -> {
                                        val value = reader.nextString()

                                        if (TextChecks.isNotEmpty(value)) {
                                            if (value.startsWith("http://") || value.startsWith("https://") || value.startsWith("//")) {
                                                links.add(value)
                                            } else {
                                                text.append(value).append(" ")
                                            }
                                        }
                                    }
                                    JsonToken.NUMBER -> reader.skipValue()
                                    JsonToken.BOOLEAN -> reader.skipValue()
                                    JsonToken.NULL -> reader.skipValue()
                                    JsonToken.END_DOCUMENT -> {
                                        document.text = text.toString()

                                        if (links.isNotEmpty()) {
                                            // Links are left untouched when none were found.
                                            document.links = links
                                        }

                                        return document
                                    }
                                    else -> fail("unreachable")
                                }
                            }
                        } catch (ignored: IOException) {
                        }
                    }
                }

                // Non-JSON text, and JSON that failed to tokenize, return here.
                return document
            }
        } catch (e: Exception) {
            logger.error("document processing error", e)
        }

        return null
    }

    /**
     * Tries each charset parameter in order and returns the first one the JVM supports. Returns
     * null when none is given or none is supported. Uppercasing with Locale.ROOT keeps the lookup
     * independent of the default locale.
     */
    private fun findCharset(type: MediaType): Charset? {
        var charset: Charset? = null

        var charsets = type.parameters().get("charset")

        if (charsets.size > 0) {
            for (i in charsets.indices) {
                try {
                    charset = Charset.forName(charsets.get(i).uppercase(Locale.ROOT))
                } catch (exception: IllegalArgumentException) {
                    logger.debugWithArgs("Unsupported charset: '{}'", charsets.get(i))
                    charset = null
                }

                if (charset != null) {
                    break
                }
            }
        }

        return charset
    }

    /**
     * Reads the whole stream and decodes it. A read error after some output keeps the partial
     * bytes and is logged at debug level; an error with no output is logged as a warning. Empty
     * output returns null, so parseContent falls back to decoding the raw bytes.
     */
    @Throws(UnsupportedEncodingException::class)
    private fun decodeStream(stream: InputStream, encodingName: String, type: MediaType, charset: Charset): String? {
        val output = ByteArrayOutputStream()

        try {
            ByteSearch.copy(stream, output, true)
        } catch (e: IOException) {
            if (output.size() > 0) {
                logger.debugWithArgs("non-fatal error while decoding '{}' content using {}: {}", type, encodingName, e.message)
            } else {
                logger.warnWithArgs("fatal error while decoding '{}' content using {}: {}", type, encodingName, e.message)
            }
        }

        if (output.size() > 0) {
            // Unlike decodeText, this decoding replaces malformed bytes instead of returning null.
            return output.toString(charset.name())
        }

        return null
    }
}
