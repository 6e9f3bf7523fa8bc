// Stand-in for the licence vendor's server (licenses.vendor.example), which Pro.claimPending and
// Pro.renewIfNeeded call. It never issues a licence: it records each request and refuses it.
package com.dralevan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder

class LicenseServer : HttpHandler {
    /** One entry per request: its path's query parameters (ref for a claim, lid for a renewal). */
    val received = java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>()

    fun reset() = received.clear()

    override fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        received += query
        // No checkout is ever paid and no licence is known here: a claim's reference and a
        // renewal's lid both get 404; a request that names neither gets 400.
        val (status, error) = when {
            exchange.requestURI.path != "/api/dralevan-license" -> 404 to "not found"
            "ref" in query -> 404 to "no paid checkout for this reference"
            "lid" in query -> 404 to "unknown licence"
            else -> 400 to "ref or lid required"
        }
        val body = """{"error":"$error"}""".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
