// Stand-in for the sync server (not available here), for the tests and the example only: keeps the
// marks posted to it per ebook in memory and records the screenshot events, on the JDK's HTTP server.
package org.readium.r2.testapp.server

import android.content.Context
import com.google.gson.Gson
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import org.readium.r2.testapp.model.Model

class SyncServer private constructor(address: InetSocketAddress) {

    val marks = CopyOnWriteArrayList<Model.MarkData>()
    val screenshotEvents = CopyOnWriteArrayList<Pair<Model.ScreenshotEventRequestData, Headers>>()
    @Volatile var lastHeaders: Headers? = null
    private val gson = Gson()
    private val server = HttpServer.create(address, 0)

    init {
        server.createContext("/marks") { exchange ->
            lastHeaders = exchange.requestHeaders
            when (exchange.requestMethod) {
                "POST" -> {
                    marks += read(exchange, Model.MarkData::class.java)
                    reply(exchange, 200, Model.MarkResponse("success"))
                }
                "GET" -> {
                    val ebookId = exchange.requestURI.query?.substringAfter("ebook_id=")
                    reply(exchange, 200, marks.filter { it.ebookId == ebookId })
                }
                else -> {
                    val highlightId = exchange.requestURI.path.substringAfterLast('/')
                    if (marks.removeIf { it.highlightId == highlightId }) {
                        reply(exchange, 200, Model.HighlightDeleteResponse(true))
                    } else {
                        reply(exchange, 404, Model.HighlightDeleteResponse(false))
                    }
                }
            }
        }
        server.createContext("/screenshot-events") { exchange ->
            screenshotEvents += read(exchange, Model.ScreenshotEventRequestData::class.java) to exchange.requestHeaders
            reply(exchange, 204, null)
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun <T> read(exchange: HttpExchange, type: Class<T>): T = gson.fromJson(exchange.requestBody.reader(), type)

    private fun reply(exchange: HttpExchange, code: Int, body: Any?) {
        val bytes = if (body == null) null else gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    companion object {
        /** Starts the server on the host and port of syncServerUrl in the app's configs/config.properties. */
        fun start(context: Context): SyncServer {
            val config = Properties()
            context.assets.open("configs/config.properties").use { config.load(it) }
            val url = URI(config.getProperty("syncServerUrl"))
            return SyncServer(InetSocketAddress(url.host, url.port))
        }
    }
}
