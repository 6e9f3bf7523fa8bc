// Stand-in for the anonymous stats collector (www.appstats.example), which Stats.send posts to:
// it accepts each report that is a JSON object and keeps it.
package com.dralevan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONObject

class StatsCollector : HttpHandler {
    /** The reports accepted, oldest first. */
    val received = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()

    fun reset() = received.clear()

    override fun handle(exchange: HttpExchange) {
        val status = when {
            exchange.requestURI.path != "/api/dralevan-stats" -> 404
            exchange.requestMethod != "POST" -> 405
            else -> runCatching {
                received += JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
                204
            }.getOrDefault(400)
        }
        exchange.sendResponseHeaders(status, -1)
    }
}
