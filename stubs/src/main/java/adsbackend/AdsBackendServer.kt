/*
 * Stand-in for the ads SDK's own backend (config, strategy and events service), which cannot be
 * had: a local HTTP server. It answers Init and Fetch Strategy for the app its config file names,
 * with the answers that file holds (read on every request), checks the app id and API key, and
 * stores every events batch posted to the ingest endpoint, and every debug-log batch posted to the
 * log-ingest endpoint, as a file in its folder, from which they can be read back.
 */
package adsbackend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AdsBackendServer(port: Int, val configFile: File, private val folder: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val stored = AtomicInteger()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        folder.mkdirs()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newCachedThreadPool { Thread(it, "ads-backend").apply { isDaemon = true } }
    }

    fun start(): AdsBackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** The events batches stored so far, oldest first, as they were posted. */
    fun eventBatches(): List<JsonObject> = read("events").map { it.jsonObject }

    /** The debug-log batches stored so far, oldest first. */
    fun debugLogBatches(): List<JsonArray> = read("debuglog").map { it.jsonArray }

    private fun read(kind: String): List<JsonElement> =
        (folder.listFiles { f -> f.name.startsWith("$kind-") } ?: emptyArray())
            .sortedBy { it.name }.map { Json.parseToJsonElement(it.readText()) }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        if (exchange.requestMethod != "POST") return reply(exchange, HttpURLConnection.HTTP_BAD_METHOD, "only POST is served")
        val config = Json.parseToJsonElement(configFile.readText()).jsonObject
        val appId = config.string("appId")
        val apiKeyOk = exchange.requestHeaders.getFirst("X-API-KEY") == config.string("apiKey")
        val parsed = runCatching { Json.parseToJsonElement(body) }.getOrNull()
        val configCall = Regex("^/smartfloors/v1/apps/([^/]+)/(init|fetchStrategy)$").find(path)
        when {
            configCall != null -> when {
                configCall.groupValues[1] != appId -> reply(exchange, HttpURLConnection.HTTP_NOT_FOUND, "unknown app")
                !apiKeyOk -> reply(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "bad API key")
                (parsed as? JsonObject)?.get("userId") !is JsonPrimitive -> reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "userId missing")
                else -> reply(exchange, HttpURLConnection.HTTP_OK, config[configCall.groupValues[2]].toString())
            }
            path == "/ingest/v1/events" -> {
                val query = query(exchange)
                val events = ((parsed as? JsonObject)?.get("events") as? JsonArray)
                when {
                    query["appId"] != appId -> reply(exchange, HttpURLConnection.HTTP_NOT_FOUND, "unknown app")
                    !apiKeyOk -> reply(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "bad API key")
                    query["userId"].isNullOrEmpty() -> reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "userId missing")
                    events == null || events.any { (it as? JsonObject)?.get("eventType") == null } ->
                        reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "an events array of typed events is expected")
                    else -> {
                        store("events", body)
                        reply(exchange, HttpURLConnection.HTTP_OK, """{"accepted":${events.size}}""")
                    }
                }
            }
            path.startsWith("/v1/ingest/") -> when {
                parsed !is JsonArray -> reply(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "a JSON array is expected")
                else -> {
                    store("debuglog", body)
                    reply(exchange, HttpURLConnection.HTTP_OK, """{"ingested":${parsed.size}}""")
                }
            }
            else -> reply(exchange, HttpURLConnection.HTTP_NOT_FOUND, "no such endpoint")
        }
    }

    private fun store(kind: String, body: String) {
        File(folder, "%s-%04d.json".format(kind, stored.incrementAndGet())).writeText(body)
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun reply(exchange: HttpExchange, status: Int, text: String) {
        val bytes = (if (status == HttpURLConnection.HTTP_OK) text else """{"error":"$text"}""").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun JsonObject.string(key: String) = get(key)?.jsonPrimitive?.content

    companion object {
        /** Arguments: port, config file, folder for the stored batches. */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size == 3) { "usage: AdsBackendServer <port> <config.json> <folder>" }
            val server = AdsBackendServer(args[0].toInt(), File(args[1]), File(args[2])).start()
            println("Ads backend stand-in on ${server.baseUrl}, app from ${args[1]}, batches stored in ${args[2]}")
            Thread.currentThread().join()
        }
    }
}
