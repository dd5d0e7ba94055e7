// Stand-in for the native list engine's HTML parser WebParser (library "jxol"), which no registry
// serves: the page is parsed with jsoup. The content encoding (gzip, deflate) is undone first and
// the charset is taken from the page itself, UTF-8 by default; the extraction flags are not used.
package jni.com.xooloo.engine

import com.garvivel.livemark.parser.WebDocument
import org.jsoup.Jsoup
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

object WebParser {

    @JvmStatic
    fun parse(data: ByteArray, length: Int, encoding: String, baseUrl: String?, document: WebDocument, flags: Int) {
        val raw = ByteArrayInputStream(data, 0, length)
        val input = when (encoding) {
            "GZIP" -> GZIPInputStream(raw)
            "DEFLATE" -> InflaterInputStream(raw)
            else -> raw
        }
        val page = Jsoup.parse(input, null, baseUrl ?: "")
        fun meta(name: String) = page.select("meta[name=$name]").attr("content").ifEmpty { null }
        fun urls(query: String, attr: String) = page.select(query).map { it.absUrl(attr).ifEmpty { it.attr(attr) } }
        document.title = page.title()
        document.keywords = meta("keywords")
        document.description = meta("description")
        document.text = page.body()?.text()
        document.pics = page.select("meta[http-equiv=PICS-Label]").attr("content").ifEmpty { null }
        document.script = page.select("script").joinToString("\n") { it.data() }.ifEmpty { null }
        document.encoding = page.charset().name()
        document.links = urls("a[href]", "href")
        document.frames = urls("frame[src], iframe[src]", "src")
        document.images = urls("img[src]", "src")
    }
}
