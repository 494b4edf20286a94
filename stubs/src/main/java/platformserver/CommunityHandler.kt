/*
 * The community area of the platform server stand-in (see PlatformServer). The communities are
 * those of communities.json in its folder (a JSON array of {communityId, title, banners: [{title,
 * meta}], boards: [{boardId, title, threads: [{threadId, title, postedAt}]}]}, read on every
 * request); the first is the service's own, community 0. Each user's last visit of each community
 * is kept in memory, by the bearer token.
 *   POST /sdkapi/community/enter  {"communityId", "boardId"?, "threadId"?}: {"errorCode": 0}, the
 *       visit kept; {"errorCode": 2, "errorText"} for no such community, board or thread
 *   POST /sdkapi/community/alarm  {"communityId"}: {"errorCode": 0, "newRecordNum"}, the threads
 *       posted since the user's last visit (all of them before the first), or errorCode 2
 *   GET  /community/<id>[?boardId=<b>|threadId=<t>]  the page of the community (its banners, links
 *       nxptoy://banner?meta=<meta>, and its boards' threads), of a board or of a thread; 404 for none
 */
package platformserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CommunityHandler private constructor(private val folder: File) {
    /** The last visits by user (bearer token), then by community ID. */
    private val visits = ConcurrentHashMap<String, MutableMap<Long, Instant>>()

    companion object {
        @JvmStatic
        fun register(server: HttpServer, folder: File) {
            val handler = CommunityHandler(folder)
            server.createContext("/sdkapi/community/enter", PlatformServer.guarded { handler.enter(it) })
            server.createContext("/sdkapi/community/alarm", PlatformServer.guarded { handler.alarm(it) })
            server.createContext("/community/", PlatformServer.guarded { handler.page(it) })
        }
    }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content
    private fun JsonObject.list(key: String) = this[key]?.jsonArray.orEmpty().map { it.jsonObject }
    private fun JsonObject.threads() = list("boards").flatMap { it.list("threads") }

    private fun community(id: Long?): JsonObject? {
        val all = Json.parseToJsonElement(File(folder, "communities.json").readText()).jsonArray.map { it.jsonObject }
        return if (id == 0L) all.firstOrNull() else all.firstOrNull { it.text("communityId")?.toLong() == id }
    }

    /** The community of the request's values, and the board or thread they name, or null when one of them is missing. */
    private fun find(values: Map<String, String?>): Pair<JsonObject, List<JsonObject>>? {
        val community = community(values["communityId"]?.toLongOrNull()) ?: return null
        val boards = community.list("boards").filter { board -> values["boardId"]?.let { board.text("boardId") == it } ?: true }
        val threads = boards.flatMap { it.list("threads") }.filter { thread -> values["threadId"]?.let { thread.text("threadId") == it } ?: true }
        return if (boards.isEmpty() && values["boardId"] != null || threads.isEmpty() && values["threadId"] != null) null else community to threads
    }

    private fun body(ex: HttpExchange): Map<String, String?> = runCatching {
        Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject.mapValues { it.value.jsonPrimitive.content }
    }.getOrDefault(emptyMap())

    private fun refuse(ex: HttpExchange) = PlatformServer.sendJson(ex, "{\"errorCode\":2,\"errorText\":\"No such community, board or thread.\"}")

    private fun enter(ex: HttpExchange) {
        val (community, _) = find(body(ex)) ?: return refuse(ex)
        visits.computeIfAbsent(TermsHandler.user(ex)) { ConcurrentHashMap() }[community.text("communityId")!!.toLong()] = Instant.now()
        PlatformServer.sendJson(ex, "{\"errorCode\":0}")
    }

    private fun alarm(ex: HttpExchange) {
        val community = community(body(ex)["communityId"]?.toLongOrNull()) ?: return refuse(ex)
        val since = visits[TermsHandler.user(ex)]?.get(community.text("communityId")!!.toLong()) ?: Instant.MIN
        val count = community.threads().count { Instant.parse(it.text("postedAt")).isAfter(since) }
        PlatformServer.sendJson(ex, "{\"errorCode\":0,\"newRecordNum\":$count}")
    }

    private fun page(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (community, threads) = find(query + ("communityId" to ex.requestURI.path.substringAfterLast('/'))) ?: return ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1)
        val html = StringBuilder("<html><body style=\"background:#FFFFFF;color:#212121\"><h1>").append(escape(community.text("title")!!)).append("</h1>")
        if (query.isEmpty()) community.list("banners").forEach {
            html.append("<p><a href=\"nxptoy://banner?meta=").append(URLEncoder.encode(it["meta"].toString(), "UTF-8")).append("\">")
                .append(escape(it.text("title")!!)).append("</a></p>")
        }
        threads.forEach { html.append("<p>").append(escape(it.text("title")!!)).append("</p>") }
        val bytes = html.append("</body></html>").toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
