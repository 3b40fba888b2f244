/*
 * Unchecked exception that carries an arbitrary data payload and, optionally, an underlying
 * exception, both read back through getters.
 */
package com.welrolix.sdkcore.utils.network;

import kotlin.DeprecationLevel;
import kotlin.ReplaceWith;

@kotlin.Deprecated(
    message = "will be removed on version 1.5.5",
        replaceWith = @ReplaceWith(expression = "NRError.ConnectionException", imports = {"com.welrolix.sdkcore.utils.NRError"}),
        level = DeprecationLevel.ERROR
)
public class NRConnectionException extends RuntimeException {

    private Exception exception;
    private Object data;

    public NRConnectionException(Object data, Exception exception) {
        // Kept only in this field, not passed to the superclass, so getCause() stays null.
        this.exception = exception;
        this.data = data;
    }


    // Leaves exception null, so getException() returns null for instances built here.
    public NRConnectionException(Object data){
        this.data = data;
    }

    public Exception getException() {
        return exception;
    }

    public Object getData(){
        return data;
    }
}
