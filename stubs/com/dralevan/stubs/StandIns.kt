/*
 * Stand-in for the app's outside servers, for tests and the launcher only: one HTTPS server on this
 * machine plays every host the app calls (the cloud relay, the update channel, the stats collector,
 * the licence server) and hands each request to that host's handler by its Host header. Surefire's
 * argLine points the host names at 127.0.0.1 (stubs/hosts) and makes the build's stand-in
 * certificate (target/standin.p12) the trust store; the same file is the server's key store.
 */
package com.dralevan.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIns {
    val cloud = CloudRelay()
    val site = UpdateChannel()
    val stats = StatsCollector()
    val licenses = LicenseServer()

    private var server: HttpsServer? = null

    /** Starts serving on 127.0.0.1:443 with fresh state for every host. */
    fun start() {
        stop()
        cloud.reset(); site.reset(); stats.reset(); licenses.reset()
        val hosts = mapOf(
            "cloud.example" to cloud,
            "www.app-site.example" to site,
            "www.appstats.example" to stats,
            "licenses.vendor.example" to licenses,
        )
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // Robolectric installs Conscrypt first; starting the JDK's own TLS beside it breaks both.
        val tls = if (Security.getProvider("Conscrypt") != null) SSLContext.getInstance("TLS", "Conscrypt")
        else SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                val handler = hosts[host]
                if (handler == null) {
                    exchange.sendResponseHeaders(404, -1)
                    exchange.close()
                } else {
                    try { handler.handle(exchange) } finally { exchange.close() }
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
