/*
 * Supplies merchant capabilities, cache first: it reads merchconfig.json from the files directory
 * and falls back to the gateway when no cached copy loads. A result goes to onResponse for EMV or
 * to onResult otherwise, but only when updateCache is set; onComplete follows either way. When the
 * gateway also returns nothing, the task raises NO_MERCH_CAPABILITIES and reports it through
 * onError.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.struct.UE_ERROR;

import java.io.FileNotFoundException;

import org.json.JSONObject;

class GetMerchantCapabilitiesTask extends UpdateTask {

	JSONObject capabilities;
	String logTag = GetMerchantCapabilitiesTask.class.getSimpleName();
	final DeviceCommand taskType = DeviceCommand.GET_MERCHANT_CAPABILITIES;
	final TaskFactory factory;
	private final Boolean useEmv;
	private boolean updateCache = false;

	@Override
	final DeviceCommand getTaskType() {
		return taskType;
	}

	GetMerchantCapabilitiesTask(TaskFactory factory, CommListener notifier, Object lock, boolean notifyOnDone) {
		super(notifier, lock, notifyOnDone);
		this.factory = factory;
		// The lock argument must be a boolean[] with at least two elements: index 0 is the EMV
		// flag and index 1 is the update-cache flag. Any other object fails here with a
		// ClassCastException.
		useEmv = ((boolean[]) lock)[0];
		updateCache = ((boolean[]) lock)[1];
	}

	@Override void execute() {
		run();
	}

	@Override Object getResult() {
		if (capabilities != null) {
			logInfo(logTag, "Executing return task, merchantTermCapabilities: " + capabilities.toString());
		}
		return capabilities;
	}

	@Override public void run() {
		running = true;

		try {
			logError(logTag, "Getting cached merchant capabilities");
			try {
				capabilities = factory.updater.readCachedJson(SdkState.filesDir, "merchconfig.json", true);
			} catch (FileNotFoundException ignored) {
				logInfo(logTag, "File not found");
			}
			if (capabilities != null) {
				logError(logTag, "cached merchant capabilities found");
				// With updateCache false the capabilities are not pushed to the listener and are
				// only available through getResult().
				if (updateCache) {
					if (useEmv) {
						taskListener.onResponse(capabilities);
					} else {
						taskListener.onResult(capabilities);
					}
				}
				taskListener.onComplete();
				return;
			} else {
				logError(logTag, "No cached merchant capabilities found, getting capabilites from gateway");
				capabilities = factory.taskHelper.fetchMerchantCapabilitiesOrInfo(SdkState
								.filesDir,
						SdkState.sourceKey, SdkState.pin, useEmv);
				if (capabilities != null) {
					logError(logTag, "Merchant capabilities found on gateway");
					if (updateCache) {
						if (useEmv) {
							taskListener.onResponse(capabilities);
						} else {
							taskListener.onResult(capabilities);
						}
					}
					taskListener.onComplete();
				} else {
					logError(logTag, "Merchant capabilities not found on gateway.");
					// A null gateway result becomes an exception so that it reaches the same catch
					// block, and the same listener error reporting, as other ErrorCodeExceptions.
					throw new ErrorCodeException(UpdateError.NO_MERCH_CAPABILITIES, "No merchant " +
							"capailities could be found, disabling EMV");
				}
			}
			started = true;
		} catch (ErrorCodeException ex) {
			logError(logTag, "Could not retrieve merchant capabilities from the gateway, disabling EMV capability");
			if (this.taskListener != null) {
				// The true flag is passed along with the error to the listener's onError.
				this.taskListener.onError(ex, true);
			}
			logError("GetMerchantCapabilities Tasklistener null");
			if (updateCache) {
				// With updateCache set, the listener also receives GATEWAY_CONNECTION_ERROR as a
				// user-facing error.
				this.taskListener.onUeError(UE_ERROR.GATEWAY_CONNECTION_ERROR);
			}
			started = true;
		}
	}
}
