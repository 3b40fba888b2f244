/*
 * SSLSocketFactory that builds a TLS context around the platform's default X509 trust manager,
 * hands every createSocket overload to that context's factory and then limits each resulting
 * SSLSocket to TLSv1.2 and TLSv1.1. The init block reads trustManager, so the lazy property is
 * first evaluated during construction. The lazy property is declared above init, so it is already
 * set up when init runs, and socketFactory is assigned before any method can use it. One shared
 * instance lives in the companion object.
 */
package com.welrolix.sdkcore.utils.network

import android.util.Log
import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class TLSSocketFactory @Throws(KeyManagementException::class, NoSuchAlgorithmException::class) constructor() : SSLSocketFactory() {

    companion object {
        /**
         * Built on first access to the companion; TrustAllCertsRequest reads its trustManager.
         */
        val instance = TLSSocketFactory()
    }

    var socketFactory: SSLSocketFactory

    // the platform's default X509 trust manager
    val trustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        // first throws NoSuchElementException if the factory returns no X509TrustManager.
        factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }

    init {

        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf<TrustManager>(trustManager), null)
        socketFactory = context.socketFactory
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return socketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return socketFactory.supportedCipherSuites
    }

    private fun withTLSSupport(socket: Socket): Socket {
        (socket as? SSLSocket)?.run {

            // Replaces whatever protocols the socket enabled by default; SSLSocket throws
            // IllegalArgumentException for a protocol name it does not support.
            enabledProtocols = arrayOf("TLSv1.2", "TLSv1.1")

            Log.d("TLSSocketFactory", "supported protocols = ${supportedProtocols.joinToString { it }}, " +
                    "enabled protocols: ${enabledProtocols.joinToString { it }}")
        }

        return socket
    }

    override fun createSocket(): Socket {
        return withTLSSupport(socketFactory.createSocket())
    }

    /**
     * Layers TLS over the already connected socket s; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        return withTLSSupport(socketFactory.createSocket(s, host, port, autoClose))
    }

    override fun createSocket(host: String, port: Int): Socket {
        return withTLSSupport(socketFactory.createSocket(host, port))
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        return withTLSSupport(socketFactory.createSocket(host, port, localHost, localPort))
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        return withTLSSupport(socketFactory.createSocket(host, port))
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        return withTLSSupport(socketFactory.createSocket(address, port, localAddress, localPort))
    }
}
