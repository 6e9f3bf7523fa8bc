// Stand-in for the app's own site (www.app-site.example), which Updates.check and SelfUpdate call:
// it serves version.json for the newest published release and that release's APK bytes.
package com.dralevan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class UpdateChannel : HttpHandler {
    private class Release(val code: Int, val name: String, val apk: ByteArray)

    @Volatile private var latest: Release? = null

    /** How many times each path was fetched. */
    val fetched = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /** Makes [versionCode] the newest release, with [apk] as its package. */
    fun publish(versionCode: Int, versionName: String, apk: ByteArray) {
        latest = Release(versionCode, versionName, apk)
    }

    fun reset() {
        latest = null
        fetched.clear()
    }

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        fetched.merge(path, 1, Int::plus)
        val release = latest
        val (status, body, type) = when {
            exchange.requestMethod != "GET" -> Triple(405, ByteArray(0), "text/plain")
            release == null -> Triple(404, ByteArray(0), "text/plain")
            path == "/dralevan/version.json" -> Triple(
                200,
                ("""{"versionCode":${release.code},"versionName":"${release.name}",""" +
                    """"url":"https://www.app-site.example/dralevan/instalar",""" +
                    """"apk":"https://www.app-site.example/dralevan/dralevan.apk"}""").toByteArray(),
                "application/json",
            )
            path == "/dralevan/dralevan.apk" ->
                Triple(200, release.apk, "application/vnd.android.package-archive")
            else -> Triple(404, ByteArray(0), "text/plain")
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }
}
