/*
 * Serialises the shared terminal config to JSON on a background thread and writes it to
 * userterminalconfig.json in the files directory; a write failure is logged, not rethrown.
 */
package com.talvilin.middleware.device;

class ConfigWriteThread extends Thread {
	final MP200Updater updater;

	ConfigWriteThread(MP200Updater updater) {
		this.updater = updater;
	}

	@Override
	public void run() {
		try {
			updater.writeToFile(SdkState.filesDir, "userterminalconfig.json", SdkState.terminalConfig.toJson().toString());
		} catch (ErrorCodeException e) {
			updater.logError("FAILED to write active config: " + e.getDetail());
		}
	}
}
