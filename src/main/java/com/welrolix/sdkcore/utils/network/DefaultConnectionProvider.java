/*
 * Runs one HTTP request through an HttpURLConnection and returns the whole response body as bytes,
 * or an NRError, wrapped in a Response. setRequest copies the provider's timeout into a new
 * provider bound to that request, and openConnection is then called on the copy.
 */
package com.welrolix.sdkcore.utils.network;

import android.util.Log;

import com.welrolix.sdkcore.utils.NRError;
import com.welrolix.sdkcore.utils.NRErrorKt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

public class DefaultConnectionProvider implements ConnectionHandler {

    private int requestTimeout = 15_000;
    private HttpRequest request;

    public DefaultConnectionProvider(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    @Override
    public void setTimeout(int timeToElapse) {
        requestTimeout = timeToElapse;
    }

    @Override
    public ConnectionHandler setRequest(HttpRequest request) {
        // The receiver stays unchanged, so one configured provider can hand out a separate handler
        // per request.
        DefaultConnectionProvider provider = new DefaultConnectionProvider(requestTimeout);
        provider.request = request;
        return provider;
    }

    @Override
    public Response<byte[]> openConnection() {

        HttpURLConnection connection = null;
        try {

            Log.v("coroutines", "request url: "+request.getUrl());

            connection = request.getConnection();

            if (connection == null) {
                // Thrown so the catch below turns it into an NRError response like any other
                // failure.
                throw new UnknownHostException("failed to open connection to host: "+request.getUrl());
            }

            final NRError openConnectionError = NRErrorKt.getError(connection);

            if (openConnectionError != null) {

                // The finally block still disconnects on this early return.
                return new Response(request, openConnectionError) ;
            }

            // the overall timeout is split between connecting (30%) and reading (70%)
            connection.setConnectTimeout((int) (requestTimeout * .3));
            // With 15000 ms this gives 4500 ms to connect and 10500 ms to read; the casts drop any
            // fraction.
            connection.setReadTimeout((int) (requestTimeout * .7));

            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int count;
            Log.v("coroutines", "start reading from input response for: "+request.getUrl());

            // Reads up to 1024 bytes at a time until -1 marks end of stream; the whole body is
            // held in memory.
            while ((count = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            outputStream.flush();

            inputStream.close();

            Log.v("coroutines", "passing response to output for: "+request.getUrl());

            return new Response(request, outputStream.toByteArray());

        } catch (Exception | OutOfMemoryError e) {

            NRError error = NRErrorKt. toNRError(e);

            Log.e("coroutines", "failed on request, " + request.getUrl() + "\n" + error);

            return new Response(request, error);

        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public HttpRequest getRequest() {
        return request;
    }
}
