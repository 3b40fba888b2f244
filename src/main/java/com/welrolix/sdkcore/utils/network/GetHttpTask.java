/*
 * Opens a connection on a background thread and passes the byte-array response to a listener
 * afterwards, on the main thread.
 */
package com.welrolix.sdkcore.utils.network;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

@Deprecated
public class GetHttpTask extends AsyncTask<ConnectionHandler, Void, Response<byte[]>> {

    private CompletionResponse responseListener;

    public GetHttpTask(CompletionResponse listener){
        responseListener = listener;
    }

    @Override
    protected Response<byte[]> doInBackground(ConnectionHandler... handlers) {
        // Only the first handler is used; any others passed to execute are ignored.
        return handlers[0].openConnection();
    }

    @Override
    protected void onPostExecute(@NonNull Response<byte[]> response) {

        // With no listener the response is dropped.
        if (responseListener != null) {
            // The second argument is always null here.
            responseListener.onComplete(response, null);
        }
    }
}
