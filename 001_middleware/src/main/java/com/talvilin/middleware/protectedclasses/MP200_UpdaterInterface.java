/*
 * Declares the callbacks that tell the updater about write results, file chunks, config values,
 * invalid files, reboots and cancellation.
 */
package com.talvilin.middleware.protectedclasses;

import java.util.HashMap;

interface MP200_UpdaterInterface {

	
	/**
	 * All updater callbacks to be defined here
	 */

	void writeOK(boolean ok);
	void onChunkReceived(int totBytesRead, String filename, boolean finishedReading);
	void onConfigDetailsReceived(HashMap<String, String> configValues);
	void onInvalidFile();
	void onRebootHappening();
	void onCancelUpdate();
	


	
	


}
