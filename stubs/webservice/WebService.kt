// Stand-in for the remote web service that the service talks to (licence, status, profiles,
// setup/profiles, resend, profile sync and reports, device/applications, update) and for the URL
// list update server of the list engine. A small HTTP server on 127.0.0.1 that keeps in memory what
// it is sent and answers from it. Its licence endpoints (POST license, PUT status) always refuse, so
// it grants no licence and no token: an account here is the set of data sent under one
// X-Software-Token, which only a licence stored on the service's side (by a test) can carry.
// Start: java -cp <classpath> webservice.WebServiceKt [port] [lists folder] [update version file signature]
// then run the service with -Dgarvivel.server.uri=http://127.0.0.1:<port>/app/v1/
// and -Dgarvivel.xol.update.url=http://127.0.0.1:<port>/lists/update
package webservice

import com.garvivel.net.http.ErrorCode
import com.garvivel.net.http.WebUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant

class WebService(port: Int, private val lists: File, private val update: List<String>? = null) {

    private class Account {
        val profiles = LinkedHashMap<String, JsonObject>()
        val changes = HashMap<String, MutableList<JsonObject>>()
        val reports = HashMap<String, JsonArray>()
        val applications = LinkedHashMap<String, String>()
    }

    private class Reply(val status: Int, val body: ByteArray? = null, val type: String = "application/json") {
        constructor(status: Int, text: String, type: String = "application/json") : this(status, text.toByteArray(Charsets.UTF_8), type)
    }

    private class Refused(val status: Int, val code: ErrorCode, message: String) : Exception(message)

    /** Accounts by token; mails asked for through "resend", by address. */
    private val accounts = HashMap<String, Account>()
    private val outbox = HashMap<String, MutableList<String>>()

    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> try { reply(exchange, runCatching { route(exchange) }) } finally { exchange.close() } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)
    val baseUri get() = "http://127.0.0.1:${server.address.port}$BASE"

    private fun reply(exchange: HttpExchange, result: Result<Reply>) {
        val reply = result.getOrElse {
            val refused = it as? Refused ?: Refused(400, ErrorCode.UNEXPECTED_ERROR, it.toString())
            Reply(refused.status, JsonObject().apply {
                addProperty("code", refused.code.code)
                addProperty("message", refused.message)
            }.toString())
        }
        val bytes = reply.body
        if (bytes != null) exchange.responseHeaders.add("Content-Type", reply.type + ";charset=UTF-8")
        exchange.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val query = form(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val call = exchange.requestMethod + " " + path.removePrefix(BASE)
        if (call == "POST /lists/update") return list(form(body)["list"])
        if (update != null && call == "GET /download/" + File(update[1]).name) return Reply(200, File(update[1]).readBytes(), "application/octet-stream")
        if (!path.startsWith(BASE)) throw Refused(404, ErrorCode.UNEXPECTED_ERROR, "no such resource")
        when (call) {
            "POST license" -> throw Refused(403, ErrorCode.INACTIVE_ACCOUNT, "this server grants no licence")
            "PUT status" -> throw Refused(403, ErrorCode.DUID_NOT_REGISTRED, "this device holds no licence")
            "POST resend" -> {
                val mail = JsonParser.parseString(body).asJsonObject
                outbox.getOrPut(mail.get("email").asString) { ArrayList() }.add(mail.get("locale").asString)
                return Reply(204)
            }
        }
        val token = exchange.requestHeaders.getFirst("X-Software-Token")
            ?: throw Refused(401, ErrorCode.DUID_NOT_REGISTRED, "missing token")
        val account = accounts.getOrPut(token) { Account() }
        val profile = Regex("PUT profiles/([^/]+)/(sync|reports)").matchEntire(call)?.groupValues
        return when {
            call == "GET profiles" -> Reply(200, JsonArray().apply {
                account.profiles.values.forEach { stored -> add(JsonObject().also { listed -> listOf("uuid", "name", "gender").forEach { stored.get(if (it == "uuid") "id" else it)?.takeUnless { value -> value.isJsonNull }?.let { value -> listed.add(it, value) } } }) }
            }.toString())
            call == "POST setup/profiles" -> Reply(200, setupProfiles(account, JsonParser.parseString(body).asJsonArray).toString())
            call == "PUT device/applications" -> {
                if (query["is_first_install"] == "true") account.applications.clear()
                for (change in JsonParser.parseString(body).asJsonArray.map { it.asJsonObject }) {
                    val id = change.get("id").asString
                    if (change.get("action").asString == "delete") account.applications.remove(id)
                    else account.applications[id] = change.get("name").asString
                }
                Reply(204)
            }
            call == "GET update" -> if (update == null || update[0] == query["version"]) Reply(204) else
                Reply(200, JsonObject().apply {
                    addProperty("url", "http://127.0.0.1:${server.address.port}/download/" + File(update[1]).name)
                    addProperty("signature", update[2])
                }.toString())
            profile != null -> {
                val stored = account.profiles[profile[1]] ?: throw Refused(404, ErrorCode.UNEXPECTED_ERROR, "unknown profile")
                val sent = JsonParser.parseString(body).asJsonArray
                if (profile[2] == "reports") {
                    account.reports.getOrPut(profile[1]) { JsonArray() }.addAll(sent)
                    Reply(204)
                } else Reply(200, sync(stored, account.changes.getOrPut(profile[1]) { ArrayList() }, sent, query["from"]).toString())
            }
            else -> throw Refused(404, ErrorCode.UNEXPECTED_ERROR, "no such resource")
        }
    }

    /** Creates the new and shared profiles; answers the referenced ones as the service imports them. */
    private fun setupProfiles(account: Account, items: JsonArray): JsonArray {
        val referenced = JsonArray()
        for (item in items.map { it.asJsonObject }) {
            val uuid = item.get("uuid").asString
            if (item.get("type").asString == "ref") {
                val profile = account.profiles[uuid] ?: throw Refused(404, ErrorCode.UNEXPECTED_ERROR, "unknown profile $uuid")
                referenced.add(JsonObject().apply { addProperty("date", now()); add("profile", profile) })
            } else account.profiles.getOrPut(uuid) {
                JsonObject().apply {
                    addProperty("id", uuid)
                    for (key in listOf("name", "gender", "birth_date", "locale", "timezone")) item.get(key)?.let { add(key, it) }
                    addProperty("webfilter_mode", "teen")
                    addProperty("download_filter_enabled", false)
                    add("applications", JsonArray())
                }
            }
        }
        return referenced
    }

    /**
     * Keeps the changes sent (stamped now, and of the profile, when they don't say) and applies them to the stored
     * profile; answers every change of the profile made since "from".
     */
    private fun sync(profile: JsonObject, changes: MutableList<JsonObject>, sent: JsonArray, from: String?): JsonArray {
        for (change in sent.map { it.asJsonObject }) {
            if (!change.has("date")) change.addProperty("date", now())
            if (!change.has("type")) change.addProperty("type", "profile")
            changes.add(change)
            val properties = change.getAsJsonObject("properties")
            val uid = change.get("uid")?.asString
            val target = if (uid == null) profile else profile.getAsJsonArray("applications").map { it.asJsonObject }
                .firstOrNull { it.get("id").asString == uid } ?: JsonObject().also {
                    it.addProperty("id", uid)
                    profile.getAsJsonArray("applications").add(it)
                }
            for ((key, value) in properties.entrySet()) target.add(if (key == "download_filter") "download_filter_enabled" else key, value)
        }
        val since = from?.let { Instant.parse(it) } ?: Instant.EPOCH
        return JsonArray().apply { changes.filter { !Instant.parse(it.get("date").asString).isBefore(since) }.forEach(::add) }
    }

    /** A URL list of the folder, in the list engine's format, by name (white or black). */
    private fun list(name: String?): Reply {
        val file = File(lists, "$name.xol")
        if (name !in listOf("white", "black") || !file.isFile) throw Refused(404, ErrorCode.UNEXPECTED_ERROR, "no such list")
        return Reply(200, file.readText(), "text/plain")
    }

    private companion object {
        const val BASE = "/app/v1/"

        fun now(): String = WebUtils.formatTimestamp(System.currentTimeMillis())

        fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    }
}

fun main(args: Array<String>) {
    val service = WebService(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "xols"),
        args.drop(2).takeIf { it.size == 3 }).start()
    println("web service stand-in at ${service.baseUri}")
}
