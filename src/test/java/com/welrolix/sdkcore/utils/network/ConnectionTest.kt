/*
 * Tests the connection layer on its own. DefaultConnectionProvider, opened directly, returns
 * either the body bytes or an NRError, and GetHttpTask hands the same kind of Response to a
 * CompletionResponse listener. HTTPS requests are checked against servers built from PKCS12 key
 * stores on the test classpath. A plain local server answers /missing with a JSON 404 and every
 * other path with "hello".
 */
package com.welrolix.sdkcore.utils.network

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.welrolix.sdkcore.awaitMain
import com.welrolix.sdkcore.fetch
import com.welrolix.sdkcore.localServer
import com.welrolix.sdkcore.reply
import com.welrolix.sdkcore.url
import com.welrolix.sdkcore.utils.NRError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {

    private val server = localServer { exchange ->
        if (exchange.requestURI.path == "/missing") exchange.reply(404, """{"error":"gone"}""".toByteArray())
        else exchange.reply(200, "hello".toByteArray())
    }

    @After
    fun stop() = server.stop(0)

    /**
     * A fresh provider per call; openConnection returns the Response directly, so no waiting is
     * needed here, unlike with GetHttpTask.
     */
    private fun open(url: String) = DefaultConnectionProvider(5000).setRequest(HttpRequest("id", url)).openConnection()

    @Test
    fun defaultProviderReturnsBytesOrError() {
        val ok = open(server.url + "/text")
        assertEquals("hello", String(ok.data!!))
        assertNull(ok.error)

        val missing = open(server.url + "/missing").error!!
        assertEquals(NRError.ClientError, missing.errorCode)
        assertEquals("gone", missing.description)

        // A free port is taken and released at once, so the connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        assertTrue(open("http://127.0.0.1:$port/").error!!.isServerConnectionNotAvailable())
    }

    @Test
    fun getHttpTaskHandsResponseToListener() {
        var result: Response<ByteArray>? = null
        val listener = object : CompletionResponse {
            override suspend fun onComplete(response: Response<ByteArray>) { result = response }
        }
        // The suppression only silences the deprecation warning on execute.
        @Suppress("DEPRECATION")
        GetHttpTask(listener).execute(DefaultConnectionProvider(5000).setRequest(HttpRequest("id", server.url + "/text")))
        awaitMain { result != null }
        assertEquals("hello", String(result!!.data!!))
    }

    /**
     * Loads the named PKCS12 store from the classpath and serves with its key. Null trust managers
     * and a null random make SSLContext use the JSSE defaults, and port 0 lets the system pick a
     * free port, read back through address.port.
     */
    private fun httpsServer(keyStore: String): HttpsServer {
        val keys = KeyStore.getInstance("PKCS12").apply {
            ConnectionTest::class.java.getResourceAsStream("/$keyStore").use { load(it, "changeit".toCharArray()) }
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/") { it.use { exchange -> exchange.reply(200, "secure".toByteArray()) } }
            start()
        }
    }

    @Test
    fun httpsTrustsOnlyTheTrustStore() {
        // JSSE reads these properties when the default trust manager is first built, so they are
        // set before any TLS object is created in the test.
        System.setProperty("javax.net.ssl.trustStore", javaClass.getResource("/truststore.p12")!!.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")

        val socket = TLSSocketFactory().createSocket() as SSLSocket
        assertTrue("TLSv1.2" in socket.enabledProtocols)

        val trusted = httpsServer("trusted.p12")
        val untrusted = httpsServer("untrusted.p12")
        try {
            // Despite the request class's name, only the certificate from trusted.p12 is accepted;
            // the one from untrusted.p12 must fail as a connection error.
            assertEquals("secure", fetch<String>(TrustAllCertsRequest("https://127.0.0.1:${trusted.address.port}/"), String::class.java).response?.data)
            val error = fetch<String>(TrustAllCertsRequest("https://127.0.0.1:${untrusted.address.port}/"), String::class.java).error!!
            assertTrue(error.isConnectionError())
        } finally {
            trusted.stop(0)
            untrusted.stop(0)
        }
    }
}
