/*
 * Sends middleware log messages to a UELog; info messages are also appended, one per line, to
 * MiddlewareState.logStream and passed to the listener's onLogTrace.
 */
package com.talvilin.middleware.gateway;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.UELog;

public final class LogHelper {

    private boolean verbose = false;
    private OnLog logListener;
    private UELog ueLog;

    public LogHelper(OnLog logListen) {
        logListener = logListen;

        if (ueLog == null)
            ueLog = new UELog(logListen);
    }

    public void logInfo(String tag, String msg) {
        ueLog.log(tag, msg);
        // A null stream counts as empty, so null followed by "ready" gives "ready\n".
        MiddlewareState.logStream = (MiddlewareState.logStream == null ? "" : MiddlewareState.logStream) + msg + "\n";
        if (logListener != null)
            logListener.onLogTrace(msg);
    }

    public void logDebug(String tag, String msg) {
        ueLog.log(tag, msg);
    }
}
