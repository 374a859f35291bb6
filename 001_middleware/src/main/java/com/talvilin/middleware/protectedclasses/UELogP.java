/*
 * Routes log messages to the user-facing UELog and, through log2, also to the on-screen log and an
 * optional OnLog trace receiver. log writes only to UELog. log2 shows the text on screen, writes
 * it to UELog and then calls onLogTrace when a receiver was given.
 */
package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.interfaces.OnLog;
import com.talvilin.middleware.publicclasses.UELog;

public final class UELogP {

	public static final boolean LOG_ENABLED = true;
	public static final boolean TOAST = false;
	public static final boolean DEBUG_TRACE = true;
	private static final boolean WRITE_FILE = false;
	private OnLog logger;
	private UELog userlog;
	private boolean skipwrite=false;
	public UELogP(OnLog rec){
		logger = rec;

		if(userlog == null){
			userlog = new UELog(rec);
		}

	}

	public void log(String TAG, String string){

		userlog.log(TAG,string);
	}
	public void log2 (String TAG, String string) {
		UEM_Singleton.getInstance().logToScreen(string);
		if(!skipwrite) {
		}
		log(TAG, string);
		if(logger!= null)
			logger.onLogTrace(string);
	}

}
