/*
 * Writes each message to the Android debug log under the caller's tag, through an instance built
 * around an OnLog logger.
 */
package com.talvilin.middleware.publicclasses;

import android.support.annotation.Keep;
import android.util.Log;

import com.talvilin.middleware.interfaces.OnLog;

@Keep
public class UELog{
	private static final boolean LOG_ENABLED = true;
	private OnLog logger;
	public UELog(OnLog logger){
		this.logger = logger;
	}

	public void log(String TAG, String string){
		Log.d(TAG, string);
	}
}
