/*
 * The event builder area of the platform server stand-in (see PlatformServer): the event pages of
 * its folder, the file <project>/<placement>.html for each placement of a project, for any service
 * and for the pre environment alike:
 *   GET /eventbuilder/<projectId>/<serviceId>[-pre]/<placementSlug>?serverRegion="<region>"  the page
 *       (it talks to the SDK through the bridge Neon); 404 for a placement without one
 */
package platformserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection

class EventBuilderHandler private constructor(private val folder: File) {
    companion object {
        private val NAME = Regex("[A-Za-z0-9_-]+")

        @JvmStatic
        fun register(server: HttpServer, folder: File) {
            val handler = EventBuilderHandler(folder)
            server.createContext("/eventbuilder/", PlatformServer.guarded { handler.page(it) })
        }
    }

    private fun page(ex: HttpExchange) {
        val parts = ex.requestURI.path.removePrefix("/eventbuilder/").split('/')
        val page = File(folder, "${parts[0]}/${parts.last()}.html")
        if (parts.size != 3 || !parts.all { NAME.matches(it) } || !page.isFile) return ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1)
        val bytes = page.readBytes()
        ex.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
