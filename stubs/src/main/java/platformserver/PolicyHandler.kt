/*
 * The funds-settlement policy area of the platform server stand-in (see PlatformServer). A user's
 * birth month is stored (in memory, by the bearer token) the first time it is put, and cannot be
 * changed afterwards; the answer is the purchase rule for the user's age in whole years today,
 * from the stored month:
 *   POST /sdkapi/policy/funds-settlement  {"birthday": "20053"} (the year's four digits, then the
 *       month): {"isSubscription": 0} under 16, 2 from 16 to 19, 1 from 20; 400 for a birthday
 *       that is no month of a year from 1900 up to now
 */
package platformserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PolicyHandler private constructor() {
    private val birthMonths = ConcurrentHashMap<String, YearMonth>()

    companion object {
        @JvmStatic
        fun register(server: HttpServer) {
            val handler = PolicyHandler()
            server.createContext("/sdkapi/policy/funds-settlement", PlatformServer.guarded { handler.put(it) })
        }
    }

    private fun put(ex: HttpExchange) {
        val birthday = runCatching {
            Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject.getValue("birthday").jsonPrimitive.content
        }.getOrNull().orEmpty()
        val given = runCatching { YearMonth.of(birthday.substring(0, 4).toInt(), birthday.substring(4).toInt()) }.getOrNull()
        if (given == null || given.year < 1900 || given.isAfter(YearMonth.now())) return ex.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1)
        val age = ChronoUnit.YEARS.between(birthMonths.computeIfAbsent(TermsHandler.user(ex)) { given }, YearMonth.now())
        PlatformServer.sendJson(ex, "{\"isSubscription\":" + (if (age < 16) 0 else if (age < 20) 2 else 1) + "}")
    }
}
