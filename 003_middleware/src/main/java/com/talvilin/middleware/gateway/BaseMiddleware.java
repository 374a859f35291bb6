package com.talvilin.middleware.gateway;

import android.os.Process;

/**
 * Root of the middleware classes: the logging helpers, written through {@link #info} and {@link #debug}.
 */
abstract class BaseMiddleware {

    abstract void info(String tag, String msg);

    protected abstract void debug(String tag, String msg);

    /**
     * Logs with the priority of the calling thread.
     */
    void logTagged(String tag, String msg) {
        int priority = Process.getThreadPriority(Process.myTid());
        logInfoTagged(tag, "(" + priority + ") |" + msg);
    }

    protected void logInfoTagged(String tag, String msg) {
        info(tag, msg);
    }

    protected void logDebugTagged(String tag, String msg) {
        debug(tag, msg);
    }

    void log(String msg) {
        debug(getClass().getSimpleName(), msg);
    }

    void log(String tag, String msg) {
        debug(tag, msg);
    }
}
