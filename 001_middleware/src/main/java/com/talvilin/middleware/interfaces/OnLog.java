/*
 * Callback interface through which an implementer receives trace tags and log messages as strings.
 */
package com.talvilin.middleware.interfaces;

import android.support.annotation.Keep;

@Keep
public interface OnLog {
    void onLogTrace(String tag);
    void onLog(String log);
}
