/*
 * ErrorCodeException for updater failures that also takes along the exception that triggered it.
 */
package com.talvilin.middleware.device;

class UpdaterException extends ErrorCodeException {
    public UpdaterException (UpdateError errorCode, String message, Exception ex) {
        super(errorCode, message, ex);
    }
}
