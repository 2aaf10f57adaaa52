/*
 * Test fixture that sends all of the app's HTTPS traffic to one local MockWebServer, whatever host
 * the app names. start installs a default ProxySelector that points at the server, so each
 * connection first sends CONNECT; dispatch answers it with an empty reply, and the policy from
 * peek then upgrades the tunnel to TLS. When the class loads, the companion builds a root CA and a
 * host certificate for the app's hosts and makes the JVM trust that root, so the app's networking
 * needs no test hooks. Tests fill routes before acting and read the recorded requests with take.
 */
package com.lantezo.app

import android.app.Notification
import android.content.Intent
import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

/**
 * Stands in for the messenger's https hosts: every request is proxied into one MockWebServer that
 * answers "METHOD /path" from [routes] and records what it was asked.
 */
class FakeHosts : Dispatcher() {
    val routes = HashMap<String, MockResponse>()
    val requests = LinkedBlockingQueue<RecordedRequest>()
    private val server = MockWebServer()

    /**
     * MockWebServer checks this policy to switch a tunnelled connection to TLS once the CONNECT
     * reply is written.
     */
    override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Tunnel setups are answered but not recorded, so requests holds only the app's real
        // calls.
        if (request.method == "CONNECT") return MockResponse()
        requests.add(request)
        // Routes are keyed by method and encoded path, with the query ignored; for example, GET
        // /api/auth/google/poll?nonce=x matches "GET /api/auth/google/poll". Anything unmatched
        // gets 404.
        return routes["${request.method} ${request.requestUrl!!.encodedPath}"] ?: MockResponse().setResponseCode(404)
    }

    /** The next request made, other than the tunnels. */
    fun take(): RecordedRequest = requests.poll(10, TimeUnit.SECONDS) ?: error("no request came")

    fun start(): FakeHosts {
        server.dispatcher = this
        // true makes the server act as a tunnel proxy, expecting CONNECT before the TLS handshake.
        server.useHttps(tls.sslSocketFactory(), true)
        server.start()
        val address = InetSocketAddress(server.hostName, server.port)
        // Replaces the JVM-wide default, so every URI goes through the server as an HTTP proxy and
        // the example hosts need no DNS.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, address))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: java.io.IOException?) {}
        })
        return this
    }

    fun close() = server.shutdown()

    companion object {
        // certificateAuthority(0) makes a root that can sign host certificates but no further CAs.
        private val root = HeldCertificate.Builder().certificateAuthority(0).build()
        // One certificate lists every host the app contacts as a subject alternative name, so
        // hostname checks pass for each.
        private val hostCert = HeldCertificate.Builder().signedBy(root).apply {
            listOf("app.messenger.example", "app.service.example", "push-server.example",
                "chat.sample-host.example").forEach { addSubjectAlternativeName(it) }
        }.build()
        private val tls = HandshakeCertificates.Builder().heldCertificate(hostCert).build()

        // Runs once, when the class loads and before the first start: it writes the root to a
        // PKCS12 trust store in the temp directory, points the JVM trust settings at it, and sets
        // the default HttpsURLConnection factory to trust the root as well.
        init {
            val trust = File(System.getProperty("java.io.tmpdir"), "fake-hosts-trust.p12")
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("root", root.certificate)
                trust.outputStream().use { store(it, "changeit".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trust.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            HttpsURLConnection.setDefaultSSLSocketFactory(
                HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build().sslSocketFactory()
            )
        }
    }
}

/** Runs the main looper until [done] holds, while the app's threads work. */
fun waitFor(done: () -> Boolean) {
    // Gives up after 10 seconds. Each pass idles the main looper so that work other threads posted
    // to it can run, and the 50 ms sleep gives those threads time to continue.
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/** The intent behind the notification's action named [title]. */
fun Notification.actionIntent(title: String): Intent =
    shadowOf(actions.first { it.title == title }.actionIntent).savedIntent
