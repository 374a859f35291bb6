/*
 * Writes log lines through a UELog built from the listener passed to the constructor. logTrace
 * also hands each message to SdkState.notifyUser and writes it through writeLog. It then passes
 * the message to the listener's onLogTrace when that listener is non-null.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.UELog;

public final class TraceLogger {
    private OnLog listener;
    private UELog uelog;
    private boolean traceEnabled = false;

    public TraceLogger(OnLog listener) {
        this.listener = listener;
        if (uelog == null) {
            uelog = new UELog(this.listener);
        }
    }

    public void writeLog(String tag, String message) {
        uelog.log(tag, message);
    }

    public void logTrace(String tag, String message) {
        SdkState.getInstance().notifyUser(message);
        if (!traceEnabled) {
        }
        writeLog(tag, message);
        if (listener != null) {
            listener.onLogTrace(message);
        }
    }

}
