// Stand-in for the native list engine's XOFile (library "jxol"), which no registry serves.
// It reads its own plain list format: a header line "xol 1 white" or "xol 1 black", then one
// entry a line, "host-or-url-prefix flags", flags being the entry's XolFlag bitmask (decimal or
// 0x hex); '#' starts a comment. A url matches the entry of its host, or else nearest parent
// domain, with the longest path prefix; "www.", the scheme, user, port and query are ignored.
package jni.com.xooloo.engine

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object XOFile {

    internal class ListFile(val path: File, val mode: Int) {
        @Volatile
        var entries: Map<String, Int>? = null
    }

    private val handles = AtomicLong()
    internal val files = ConcurrentHashMap<Long, ListFile>()

    /** Parses a list in this format for the given mode; null when it is not a valid one. */
    internal fun parse(lines: List<String>, mode: Int): Map<String, Int>? {
        val content = lines.map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
        if (content.firstOrNull() != "xol 1 " + (if (mode == 0) "white" else "black")) return null
        val entries = HashMap<String, Int>()
        for (line in content.drop(1)) {
            val parts = line.split(Regex("\\s+"))
            val flags = parts.getOrNull(1)?.let { runCatching { Integer.decode(it) }.getOrNull() }
            if (parts.size != 2 || flags == null || flags == 0xFFFF) return null
            entries[split(parts[0]).let { it.first + it.second }] = flags
        }
        return entries
    }

    /** The host, without "www.", and the path of a url or entry. */
    private fun split(url: String): Pair<String, String> {
        val rest = url.substringAfter("://").substringBefore('?').substringBefore('#').lowercase()
        val host = rest.substringBefore('/').substringAfter('@').substringBefore(':').removePrefix("www.")
        return host to (if (rest.contains('/')) rest.substring(rest.indexOf('/')).trimEnd('/') else "")
    }

    @JvmStatic
    fun create(path: String, mode: Int): Long {
        val handle = handles.incrementAndGet()
        files[handle] = ListFile(File(path), mode)
        return handle
    }

    @JvmStatic
    fun destroy(handle: Long) {
        files.remove(handle)
    }

    /** Reads the file again; false when it can't be read or is no valid list. */
    @JvmStatic
    fun load(handle: Long): Boolean {
        val file = files[handle] ?: return false
        file.entries = try {
            parse(file.path.readLines(), file.mode)
        } catch (e: IOException) {
            null
        }
        return file.entries != null
    }

    @JvmStatic
    fun isValid(handle: Long): Boolean = files[handle]?.entries != null

    /** The flags of the entry the url falls under, or 0xFFFF when it has none. */
    @JvmStatic
    fun checkURL(handle: Long, url: String): Int {
        val entries = files[handle]?.entries ?: throw IllegalArgumentException("xol list not loaded")
        var (host, path) = split(url)
        while (true) {
            var prefix = path
            while (true) {
                entries[host + prefix]?.let { return it }
                if (prefix.isEmpty()) break
                prefix = prefix.substringBeforeLast('/')
            }
            if (!host.contains('.')) return 0xFFFF
            host = host.substringAfter('.')
        }
    }
}
