/*
 * Writes debug messages with Android's Log.d, using src as the tag. LOG_ENABLED is a constant
 * true, so every call logs.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;
import android.util.Log;

import com.talvilin.middleware.interfaces.OnLog;

@Keep
public class UELog {

	private static final boolean LOG_ENABLED = true;
    private OnLog logger;

    public UELog(OnLog onLog) {
        logger = onLog;
    }

    public void log(String src, String msg) {
        if (LOG_ENABLED) {
            Log.d(src, msg);
        }
    }

}
