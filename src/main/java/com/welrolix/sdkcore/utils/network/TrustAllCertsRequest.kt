/*
 * HttpRequest whose connection opens lazily as an HttpsURLConnection on first read. Just before it
 * opens, the default socket factory for all HttpsURLConnections is replaced with one that
 * validates through the platform's default trust manager.
 */
package com.welrolix.sdkcore.utils.network

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

internal class TrustAllCertsRequest(url:String) : HttpRequest(url, url) {

    override var connection: HttpURLConnection? = null
        get() {
            if (field == null) {
                setSSLFactory()
                // The cast throws ClassCastException when url is not an https URL.
                field = URL(url).openConnection() as HttpsURLConnection
            }
            return field
        }

    private fun setSSLFactory() {
        // Use the platform's default trust manager to validate certificate chains
        val trustManagers = arrayOf<TrustManager>(
                TLSSocketFactory.instance.trustManager
        )
        // Install the validating trust manager
        val sc = SSLContext.getInstance("SSL")
        sc.init(null, trustManagers, SecureRandom())
        // This is process-wide: every HttpsURLConnection created later without its own factory
        // uses it, not only this request.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
    }
}
