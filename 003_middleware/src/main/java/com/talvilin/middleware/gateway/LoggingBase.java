package com.talvilin.middleware.gateway;

/**
 * Error handler of the transaction engine, with its logging hooks.
 */
class LoggingBase extends ErrorHandler {

    protected void logMessage(String message) {
        logInfo(message);
    }

    protected void logWithTag(String tag, String message) {
        info(tag, message);
    }

    protected void logDebugWithTag(String tag, String message) {
        debug(tag, message);
    }
}
