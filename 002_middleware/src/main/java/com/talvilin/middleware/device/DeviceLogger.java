/*
 * Sends log lines to a TraceLogger built from the SDK-wide log listener: info goes through
 * logTrace, errors through writeLog.
 */
package com.talvilin.middleware.device;

import android.os.Process;

class DeviceLogger {
    final TraceLogger logWriter;

    DeviceLogger() {
        logWriter = new TraceLogger(SdkState.getInstance().getLogListener());
    }

    void logWithTag(String tag, String value) {
        int priority = Process.getThreadPriority(Process.myTid());

        // Example: priority 10 and value "ok" log "(10) |ok".
        logInfo(tag, "(" + priority + ") |" + value);
    }

    void logInfo(String tag, String value) {
        logWriter.logTrace(tag, value);
    }

    void logError(String tag, String value) {
        logWriter.writeLog(tag, value);
    }
}
