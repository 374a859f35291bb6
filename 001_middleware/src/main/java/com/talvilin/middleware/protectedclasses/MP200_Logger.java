/*
 * Thin wrapper that builds one UELogP from the UEM_Singleton logger when constructed and forwards
 * tagged messages to it. logT also prefixes each message with a number about the calling thread.
 */
package com.talvilin.middleware.protectedclasses;

import android.os.Process;

class MP200_Logger {

    final UELogP logs;

    MP200_Logger() {
        logs = new UELogP(UEM_Singleton.getInstance().getLogger());
    }

    void logT(final String TAG, final String text) {
        // Process.getThreadPriority returns a priority, so the bracketed number is the calling
        // thread's priority, not its id.
        int threadid = Process.getThreadPriority(Process.myTid());
        this.log2(TAG, "(" + threadid + ") |" + text);
    }

    void log2(final String TAG, final String text) {
        logs.log2(TAG, text);
    }

    void log(final String TAG, final String text) {
        logs.log(TAG, text);
    }

    private void log2(final String text) {
        logs.log2(MP200_Logger.class.getSimpleName(), text);
    }

    StackTraceElement[] getStackTrace() {

        return Thread.currentThread().getStackTrace();

    }

}
