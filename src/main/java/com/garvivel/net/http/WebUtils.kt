/*
 * Helpers for HTTP work: opening connections that send the default language, resolving a path with
 * an escaped query against a base URI, and converting between timestamp text and epoch
 * milliseconds. Parsing first rewrites the text into one fixed shape, with three fraction digits
 * and a +hhmm zone, then parses it with one of the shared formats, chosen by whether a 'T'
 * separates date and time. Formatting always writes UTC with a literal Z.
 */
package com.garvivel.net.http

import com.google.common.base.Strings
import com.google.common.collect.Multimap
import com.google.common.net.UrlEscapers
import com.garvivel.cache.CalendarDate
import com.garvivel.cache.ConnectionFactory

import java.net.Proxy
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object WebUtils {

        private val gmt = TimeZone.getTimeZone("GMT");
        /**
         * SimpleDateFormat is not thread-safe and these instances are shared by every caller of
         * this object, so each use holds the instance's lock.
         */
        private val spaceFormat = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSSZ", Locale.US).apply { timeZone = gmt }
        /**
         * Parses normalized text whose date and time are split by 'T', such as
         * 2020-01-01T10:20:30.123+0100.
         */
        private val tFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply { timeZone = gmt }
        /**
         * Private and used only by formatTimestamp, so output always ends in a literal Z after UTC
         * fields.
         */
        private val zuluFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = gmt }

        @JvmStatic
        fun openConnection(url: URL, connectTimeout: Long, readTimeout: Long, proxy: Proxy?): URLConnection {
                // Only HTTP connections get the Accept-Language header, set to the language code
                // of the JVM default locale.
                val connection = ConnectionFactory.openConnection(url, proxy, connectTimeout, readTimeout);
                (connection as? HttpURLConnection)?.setRequestProperty("Accept-Language", Locale.getDefault().language);
                return connection;
        }

        /**
         * Resolve a relative url with params to an absolute uri.
         */
        @JvmStatic
        fun resolveWithQuery(uri: URI, path: String, query: Multimap<String, String>?): URI {
                // The form escaper turns a space into '+', so key q with value "a b" becomes
                // q=a+b; the path itself is appended unescaped.
                val escaper = UrlEscapers.urlFormParameterEscaper()

                val resolve =
                        if (query != null && !query.isEmpty) {
                                val sb = StringBuilder(path)
                                sb.append("?")
                                val i = query.entries().iterator()
                                while (i.hasNext()) {
                                        val (key, value) = i.next()
                                        sb.append(escaper.escape(key)).append("=")
                                                .append(escaper.escape(value))
                                        // The '&' goes only between pairs, so the query never ends
                                        // in a separator; a key with two values yields two pairs.
                                        if (i.hasNext()) sb.append('&')
                                }
                                sb.toString()
                        } else {
                                path
                        }
                // Null or empty text leaves the base URI as is; for example path "search" with
                // q="a b" resolves to base/search?q=a+b.
                return if (Strings.isNullOrEmpty(resolve)) uri else uri.resolve(resolve)
        }

        @JvmStatic
        fun toTimestamp(text: String): CalendarDate? {
                // Empty text gives null instead of passing an empty date to CalendarDate.parse.
                if (text.isEmpty()) return null
                // Keeps only the date part: the text before the first space, or else before the
                // first 'T', or the whole text when neither occurs.
                val part =
                        if (text.contains(" ")) text.substring(0, text.indexOf(' '))
                        else {
                                if (text.contains("T")) text.substring(0, text.indexOf('T')) else text
                        }
                return CalendarDate.parse(part)
        }

        @JvmStatic
        fun formatTimestamp(millis: Long): String {
                // Epoch 0 formats as 1970-01-01T00:00:00.000Z.
                return synchronized(zuluFormat) { zuluFormat.format(Date(millis)) }
        }

        private fun parseMillis(input: String, tSeparated: Boolean): Long {
                var str = input
                // 0 stands for both empty and unparseable input.
                if (str.isEmpty()) return 0
                str =
                        if (str.contains(" ") || tSeparated) {
                                // A date with no time part gets midnight UTC appended, so
                                // 2020-01-01 becomes 2020-01-01 00:00:00Z.
                                if (str.contains("T") || !tSeparated) str else "${str}T00:00:00Z"
                        } else {
                                "$str 00:00:00Z"
                        }
                try {
                        val newString = StringBuilder()
                        var index = str.lastIndexOf('.')
                        // The fraction is kept, cut to three digits, only when at least four
                        // characters follow the dot; 2020-01-01T10:20:30.123456+01:00 keeps
                        // 2020-01-01T10:20:30.123.
                        if (index > 0 && str.length - index > 4) {
                                newString.append(str, 0, index + 4)
                        } else {
                                if (str.length < 19) {
                                        WebLog.log.warn("Invalid date format: {}", str)
                                        return 0
                                }
                                // Otherwise the first 19 characters (date and time to the second)
                                // are kept with .000 added; shorter text cannot fill the pattern
                                // and is rejected above.
                                newString.append(str, 0, 19).append(".000")
                                index = 19
                        }
                        // Searching from the fraction or seconds onward skips the hyphens in the
                        // date, so only a zone sign is found; 2020-01-01 10:20:30-05:00 finds the
                        // '-' at 19.
                        var tzIndex = str.indexOf('+', index)
                        if (tzIndex < 0) tzIndex = str.indexOf('-', index)
                        if (tzIndex > 0) {
                                // A colon inside the zone is dropped, so +01:00 becomes +0100 to
                                // fit the Z pattern letter.
                                val lastIndex = str.lastIndexOf(':')
                                if (lastIndex > tzIndex) {
                                        newString.append(str, tzIndex, lastIndex)
                                        newString.append(str, lastIndex + 1, str.length)
                                } else {
                                        newString.append(str, tzIndex, str.length)
                                }
                        } else {
                                // No sign means a Z suffix or no zone at all; both are read as
                                // UTC, e.g. 2020-01-01 00:00:00Z becomes 2020-01-01
                                // 00:00:00.000+0000.
                                newString.append("+0000")
                        }
                        val format = if (tSeparated) tFormat else spaceFormat
                        val date = synchronized(format) { format.parse(newString.toString()) }
                        return date?.time ?: 0
                } catch (e: ParseException) {
                        WebLog.log.warnWithCause(e, "Invalid date format: {}", str)

                        return 0
                }
        }

        @JvmStatic
        fun parseDateMillis(dateString: String): Long {
                // The separator choice also picks which shared format parses the normalized text.
                val tSeparated = dateString.contains("T")
                return parseMillis(dateString, tSeparated)
        }
}
