/*
 * Logs a middleware exception through the base handler, then prints its stack trace.
 */
package com.talvilin.middleware.protectedclasses;

public class MP200_TransExceptHandler extends MP200_BaseExceptionHandler {


    @Override
    protected void handle(MP200_BaseMiddlewareException e) {
        super.handle(e);
        e.printStackTrace();
    }
}
