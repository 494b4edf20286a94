/*
 * The terms area of the platform server stand-in (see PlatformServer). The terms are those of the
 * file terms.json in its folder (a JSON array of {termID, title, optional, type, text}, read on
 * every request); each user's answers are kept in memory, by the bearer token that sent them.
 *   POST /sdkapi/terms/list    {"terms": [...]}: each term without its text, with the user's isAgree
 *                              (0 until answered)
 *   POST /sdkapi/terms/agree   {"terms": [{"termID", "isAgree"}], "ticket"?}: stores the answers (1
 *                              agreed, 2 disagreed); 400 for an unknown term, another answer or a
 *                              required term not agreed. Answers {} or, for a ticket (sign-in that
 *                              waited for the agreement), {"npToken"} with a new session token
 *   GET  /page/term/<id>, /page/term/text/<id>  the term's page (title and text), dark with
 *                              ?colorSystem=dark; 404 for an unknown term
 */
package platformserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TermsHandler private constructor(private val folder: File) {
    /** The answers by user (bearer token), then by term ID. */
    private val answers = ConcurrentHashMap<String, MutableMap<Int, Int>>()

    companion object {
        @JvmStatic
        fun register(server: HttpServer, folder: File) {
            val handler = TermsHandler(folder)
            server.createContext("/sdkapi/terms/list", PlatformServer.guarded { handler.list(it) })
            server.createContext("/sdkapi/terms/agree", PlatformServer.guarded { handler.agree(it) })
            server.createContext("/page/term/", PlatformServer.guarded { handler.page(it) })
        }

        /** The bearer token of the request, "" without one (no signed-in user). */
        internal fun user(ex: HttpExchange): String = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
    }

    private fun terms(): List<JsonObject> = Json.parseToJsonElement(File(folder, "terms.json").readText()).jsonArray.map { it.jsonObject }

    private fun JsonObject.id() = getValue("termID").jsonPrimitive.int

    private fun list(ex: HttpExchange) {
        val agreed = answers[user(ex)].orEmpty()
        val terms = terms().map { term -> JsonObject(term - "text" + ("isAgree" to JsonPrimitive(agreed[term.id()] ?: 0))) }
        PlatformServer.sendJson(ex, JsonObject(mapOf("terms" to JsonArray(terms))).toString())
    }

    private fun agree(ex: HttpExchange) {
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
        val given = runCatching { body!!.getValue("terms").jsonArray.associate { it.jsonObject.id() to it.jsonObject.getValue("isAgree").jsonPrimitive.int } }.getOrNull()
        val terms = terms().associateBy { it.id() }
        val valid = given != null && given.all { (id, answer) ->
            val term = terms[id]
            term != null && (answer == 1 || (answer == 2 && term.getValue("optional").jsonPrimitive.int == 1))
        }
        if (!valid) return ex.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1)
        answers.computeIfAbsent(user(ex)) { ConcurrentHashMap() }.putAll(given!!)
        val ticket = body!!["ticket"]?.jsonPrimitive?.content
        PlatformServer.sendJson(ex, buildJsonObject { if (!ticket.isNullOrEmpty()) put("npToken", UUID.randomUUID().toString()) }.toString())
    }

    private fun page(ex: HttpExchange) {
        val id = ex.requestURI.path.substringAfterLast('/').toIntOrNull()
        val term = terms().firstOrNull { it.id() == id } ?: return ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1)
        val dark = ex.requestURI.query.orEmpty().split('&').contains("colorSystem=dark")
        val html = "<html><body style=\"" + (if (dark) "background:#121212;color:#EEEEEE" else "background:#FFFFFF;color:#212121") +
            "\"><h1>" + escape(term.getValue("title").jsonPrimitive.content) + "</h1><p>" +
            escape(term["text"]?.jsonPrimitive?.content.orEmpty()) + "</p></body></html>"
        val bytes = html.toByteArray()
        ex.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
