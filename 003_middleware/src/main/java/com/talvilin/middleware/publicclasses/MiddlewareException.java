/*
 * Checked exception holding only a message, declared by the middleware's connection, configuration
 * and transaction calls.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;

@Keep
public class MiddlewareException extends Exception {

    public MiddlewareException(String msg) {
        super(msg);
    }
}
