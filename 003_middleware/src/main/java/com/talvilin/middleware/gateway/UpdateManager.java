/*
 * Runs the connect-time update of a card reader. startUpdates first fetches merchant capabilities
 * if none are cached. It then asks the reader for the MD5 of four config files on a worker thread,
 * one file at a time. onMd5Finished compares the merchant's hashes with the device's and collects
 * the files that differ or are missing. If there are any, it fetches them from the gateway, and
 * the result comes back through ReaderCallbackAdapter.onResult to writeMd5Files, which uploads
 * them. The flow then ends in updateFromManifest, or in notifyConnected on any failure. State is
 * shared through the static MiddlewareState fields and the inherited cancelled flag and waitLock.
 */
package com.talvilin.middleware.gateway;

import android.os.Looper;

import com.talvilin.middleware.device.UpdateChecker;
import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides common functions for File updates and file sending
 * functionality
 *
 */
class UpdateManager extends DeviceUpdater {
	
	/**
	 * Used by the tagged log calls; log() below tags with the runtime class name instead.
	 */
	private String tag = UpdateManager.class.getSimpleName();
	/**
	 * Receives task results and owns the TaskFactory that every task in this class is created
	 * from.
	 */
	private ReaderCallbackAdapter taskCallback;
	private DeviceEvents infoListener;

	/**
	 * capabilitiesThread and gatewayInfoThread are checked with isRunning to refuse duplicate
	 * requests; updateThread and md5Thread are simply replaced on each call.
	 */
	private Thread updateThread, md5Thread, capabilitiesThread,
			gatewayInfoThread;

	private UEMiddlewareInterface listener;
	private Device reader;
	/**
	 * Sink for raw reader commands through onSendBytes; the same object is also handed to the
	 * superclass.
	 */
	private TransactionListener md5Store;
	/**
	 * Set to true by notifyConnected through setConnected.
	 */
	private boolean connected;

	protected UpdateManager(Device reader, TransactionListener md5Store,
			DeviceEvents infoListener, UEMiddlewareInterface listener) {
		super(md5Store, infoListener);
		this.reader = reader;
		this.md5Store = md5Store;
		this.infoListener = infoListener;
		this.listener = listener;
		// Built with this updater so the tasks it creates report back here.
		this.taskCallback = new ReaderCallbackAdapter(this);
		UpdaterRegistry.setDevice(reader);
	}

	/**
	 * Bracket one MD5 pass; onMd5Finished logs their difference in milliseconds.
	 */
	long md5StartTime, md5FinishedTime;

	protected void startUpdates() {
		updateThread = new Thread() {
			public void run() {

				listener.onStatusChanged("MP200 reader is updating");
				
				// Resets the flag so a previous cancelUpdate does not stop this run at its first
				// check.
				cancelled = false;
				logInfoTagged(tag, "StartUpdates called");

				// Capabilities are fetched only when none are cached; onMd5Finished reads them and
				// disables EMV when they are still null.
				if (MiddlewareState.merchantCapabilities == null) {
					taskCallback.taskQueue.new MerchantCapabilitiesTask(taskCallback,
							new boolean[] { true, true }, true).execute();
				}

				// computeMd5s returns as soon as its thread starts, so the requestInfo call below
				// runs at the same time as the MD5 queries.
				computeMd5s(new String[] { "UDOL_Config.txt", "emv_config.xml",
						"emvcl_config.xml", "disp_config.txt" });

				try {

					logInfoTagged(tag, "Getting User Capabilities");

					// If capabilities are cached, this returns their parsed JSON, which is ignored
					// here. Otherwise it starts the capabilities thread, or it throws if that
					// thread is still alive; the exception is only logged.
					requestInfo(true, false);
				} catch (MiddlewareException e) {
					logInfoTagged(tag, "Exception caught: " + e.getCause());
				}
			}
		};
		updateThread.start();
	}

	/**
	 * With an empty array the thread does nothing and never calls onMd5Finished, so this path
	 * sends no connected notification.
	 */
	protected void computeMd5s(final String[] files) {
		md5StartTime = System.currentTimeMillis();
		md5Thread = new Thread() {
			@Override
			public void run() {
				// Prepares an Android Looper for this worker thread, which Android requires before
				// a Handler can be created on it.
				Looper.prepare();
				logInfoTagged(tag, "Getting MD5s");

				if (files.length > 0) {
					for (String file : files) {
						// Checked before each file; returning here also skips onMd5Finished and
						// notifyConnected.
						if (cancelled)
							return;
						// Both markers are set before the select is sent, so they are already in
						// place when the reader answers.
						MiddlewareState.waitingForMd5 = true;
						logDebugTagged(tag, "Getting MD5 of " + file);
						final byte[] select = EmvCommandBuilder
								.buildSelectCommand(file);

						MiddlewareState.md5RequestedFiles.add(file);
						// The send and waitForAck happen inside one block on waitLock, so the
						// files are queried strictly one after another.
						synchronized (waitLock) {
						md5Store.onSendBytes(select);

						waitForAck();
						}
						log("\n");
					}
					// Reached only after every file has been queried without cancellation.
					onMd5Finished();
				}
			}
		};

		md5Thread.start();
	}

	protected void onMd5Finished() {
		md5FinishedTime = System.currentTimeMillis();
		logInfoTagged(tag,
				"onMD5Finished in "
						+ (md5FinishedTime - md5StartTime)
						+ "ms");
		
		// Each early exit below ends in notifyConnected, so the listener still gets onConnected
		// with the affected features turned off.
		if (MiddlewareState.merchantCapabilities == null) {
			log("Merchant Capabilities null");
			MiddlewareState.emvEnabled = false;
			notifyConnected();
			return;
		}
		
		JSONObject o = null;
		try {
			o = new JSONObject(MiddlewareState.merchantCapabilities);
		}
		catch (JSONException e) {
			log("Bad JSON, disabling EMV");
			MiddlewareState.emvEnabled = false;
			e.printStackTrace();
			notifyConnected();
			return;
		}
		// May disable EMV, but the flow continues either way.
		validateSettings(o);
		
		JSONObject emvObj = new JSONObject();
		try {
			emvObj = o.getJSONObject("emv");					
		} catch (JSONException e) {
			logInfoTagged(tag,
					"EMV not found in merchant capabilities.. disabling EMV, contactless and quickChip");
			MiddlewareState.emvEnabled = false;
			MiddlewareState.quickChipEnabled = false;
			MiddlewareState.contactlessEnabled = false;
			notifyConnected();
			return;
		}
		
		boolean checkTipAdjust = (MiddlewareState.tipAdjustEnabled);
		logInfoTagged(tag, "tipadjust in singelton? " + MiddlewareState.tipAdjustEnabled);
		
		JSONArray outerArr = null;

		try {
			// Selects the "tipadjust" set only when tip adjust is on in MiddlewareState and
			// emv.tip_adjust is true. For example, with the flag on and tip_adjust false, it takes
			// "allcvm". With the flag off, tip_adjust is never read, because && stops early.
			outerArr = o.getJSONObject("emv").getJSONObject("configs")
					.getJSONArray((checkTipAdjust && emvObj.getBoolean("tip_adjust") ? "tipadjust" : "allcvm"));
		} catch (JSONException e) {
			logInfoTagged(tag,
					"'configs' Parameter not found");
			notifyConnected();
			return;
		}
		
		
		try {
			// A missing quickchip key only turns quick chip off; it does not end the update.
			MiddlewareState.quickChipEnabled = emvObj.getBoolean("quickchip");
		} catch (JSONException e) {
			logInfoTagged(tag,
					"'quickchip' Parameter not found");
			MiddlewareState.quickChipEnabled = false;
		}
		
		
		// Cleared so that only the files found in this comparison are requested.
		MiddlewareState.md5List.clear();
		for (int i = 0; i < outerArr.length(); i++) {
			// Cancelling here returns without notifying connected.
			if (cancelled) {
				return;
			}

			try {
				JSONObject obj = outerArr.getJSONObject(i);
				if (obj == null) {
					logDebugTagged(tag, "No configObject found, continue");
					continue;
				}

				// In org.json, getString throws when the key is missing, so a missing "file" or
				// "md5" lands in the catch below.
				String merchFile = obj.getString("file");

				if (merchFile == null) {
					logDebugTagged(tag, "No merchFile found, continue");
					continue;
				}

				String merchMd5 = obj.getString("md5");
				if (merchMd5 == null) {
					logDebugTagged(tag, "No merchMD5 found, continue");
					continue;
				}

				// A null here means the reader has reported no hash for this file, so the file is
				// queued for download.
				String settingsMd5 = MiddlewareState.deviceMd5s.get(merchFile);

				if (settingsMd5 == null) {
					logDebugTagged(tag,"File not found on the device, adding to list");
					MiddlewareState.md5List.put(merchFile, merchMd5);
				} else {

					logInfoTagged(tag, "MerchMD5: "
							+ merchMd5.toUpperCase());
					logInfoTagged(tag, "DeviceMD5: "
							+ settingsMd5.toUpperCase());

					// The comparison ignores case, so "ab12" from the merchant matches "AB12" from
					// the device. Only a real mismatch queues the file.
					boolean md5sMatch = merchMd5.toUpperCase().equals(
							settingsMd5.toUpperCase());
					if (!md5sMatch) {
						logInfoTagged(tag, "Mismatch MD5 on "
								+ merchFile);
						MiddlewareState.md5List
								.put(merchFile, merchMd5);
					}
				}

			} catch (JSONException e) {
				logInfoTagged(tag, "Parameter 'file' or 'md5' not found");
				e.printStackTrace();
				notifyConnected();
				break;
			}
		}
		
		// A non-empty list continues asynchronously: the gateway result reaches onResult, then
		// writeMd5Files, then updateFromManifest. An empty list goes straight to the manifest
		// step.
		if (MiddlewareState.md5List.size() > 0) {
			logInfo("MD5List size > 0.. starting get from gateway");
			requestMd5Files(MiddlewareState.md5List);
		} else {
			logInfo("MD5List size <= 0, up to date!");
			updateFromManifest();
		}


	}

	/**
	 * On success it saves the active config. On an incompatible config, EMV is disabled, and debit
	 * MSR stays on only if the user enabled it and pin_debit is present and true. For example,
	 * enable_debit_msr true with no pin_debit key gives false, because has() short-circuits.
	 */
	private void validateSettings(JSONObject jsonObject) {
		TerminalConfig userConfig = MiddlewareState.activeConfig;
		try {
			 new SettingsChecker().checkSettingsCompatible(userConfig, QuickChipConfig.fromJson("mp200", jsonObject));
			 writeActiveConfig();
			 logInfo("User settings are compatible with merchant capabilities");
		} catch (MiddlewareException2 e) {
			logInfoTagged(tag, "User requested terminal configuration settings which are not compatible with processing capabilities, EMV disabled: " + e.getDevReason());
			MiddlewareState.emvEnabled = false;
			// Check MSR/Debit Settings
			try {
				boolean msrDebitCapable = userConfig.isEnable_debit_msr() && jsonObject.has("pin_debit") && jsonObject.getBoolean("pin_debit");		
				MiddlewareState.debitMsrEnabled = msrDebitCapable;
			}
			catch (JSONException ex) {
				logInfoTagged(tag, "failed to set msrDebitEnabled due to JSONException, setting to false");
				MiddlewareState.debitMsrEnabled = false;
				ex.printStackTrace();
			}
		} catch (JSONException e) {
			logInfo("UpdateCheck failed. Disabling EMV");
			MiddlewareState.emvEnabled = false;
			e.printStackTrace();
		}
		
		
	}

	/**
	 * The downloaded files arrive in ReaderCallbackAdapter.onResult as GET_MD5_FILE_FROM_GATEWAY.
	 */
	protected void requestMd5Files(LinkedHashMap<String, String> md5List) {
		taskCallback.taskQueue.new Md5FilesTask(taskCallback, md5List, true)
				.execute();
	}

	/**
	 * Maps reader error codes to actions. Codes not listed are only logged.
	 */
	protected void onError(ErrorCode error) {
		log("error received: " + error);
		switch (error) {		
		case INVALID_FILE:
			onInvalidFile();
			break;
		case UPDATE_ALREADY_STARTED:
			reportError(error, "error received: " + error);
			break;
		case INVALID_COMMAND:
		case INVALID_PARAMETER:
			writeOk(false);
			// Wakes the thread blocked in waitForAck, such as md5Thread, after marking the write
			// as failed.
			notifyWaitLock();
			break;
		case INVALID_KEY:
		case UNKNOWN_B_ERROR:
			log("Got invalid key. waitingKSN: " + waitingKsn);
			// Only when a KSN answer is pending, that request is answered with a chunk of twenty F
			// digits.
			if (waitingKsn)
				onChunkReceived(0, "FFFFFFFFFFFFFFFFFFFF", false);
			break;
		default:
			break;

		}
	}

	/**
	 * The loops in computeMd5s, onMd5Finished and writeMd5Files check cancelled and stop. State
	 * and cached files are cleared at once.
	 */
	protected void cancelUpdate() {
		log("cancelUpdate called");
		log("emv enabled? " + MiddlewareState.emvEnabled);
		cancelled = true;
		clearCachedFiles();
		MiddlewareState.isUpdating = false;
		MiddlewareState.bypassNextConnectUpdate = true;
	}

	/**
	 * Blocks the caller while it runs the KSN task and then the device-info task, each waited on
	 * through waitLock. It caches the result to deviceinfo.json and returns
	 * MiddlewareState.deviceInfo, which may be null.
	 */
	protected HashMap<String, String> getDeviceInfo(boolean notifyCallback) {
		// Cleared first, so a KSN left over from an earlier run is not kept if the new task yields
		// no result.
		MiddlewareState.ksnInfo = null;

		UpdateTask deviceTask = this.taskCallback
				.getKsnTask(waitLock);

		log("Got KSN Task, executing");
		synchronized (waitLock) {
		deviceTask.execute();
		log("Waiting for ksnTask to complete");
		waitForAck();
		}
		log("ksnTask completed");

		deviceTask = taskCallback
				.getDeviceInfoTask(waitLock);
		log("Got KSN Task, executing deviceInfoTask");
		synchronized (waitLock) {
		deviceTask.execute();
		waitForAck();
		}
		log("deviceInfoTask completed");

		if (MiddlewareState.deviceInfo != null) {
			JSONObject obj = new JSONObject();

			// A key whose value cannot be put into the JSON is skipped; the other keys are still
			// cached.
			for (String key : MiddlewareState.deviceInfo.keySet()) {
				try {
					obj.put(key, MiddlewareState.deviceInfo.get(key));
				} catch (JSONException e) {
				}
				log("Key = " + key + "   |  Value = "
						+ MiddlewareState.deviceInfo.get(key));
			}

			try {
				// A failed cache write is only logged; the returned info is unaffected.
				writeFile(MiddlewareState.filesDir, "deviceinfo.json",
						obj.toString());
			} catch (MiddlewareException2 e) {
				log("Failed to write device info cache: " + e.getDevReason());
			}
		}

		if (MiddlewareState.deviceInfo != null) {
			log("Calling back deviceInfo = " + MiddlewareState.deviceInfo.toString());
			// updateFromManifest passes false, so no listener callback fires during the update
			// flow.
			if (notifyCallback)
				infoListener.onDeviceInfo(MiddlewareState.deviceInfo);
		}

		return MiddlewareState.deviceInfo;
	}
	
	/**
	 * Resets MiddlewareState and deletes five cached JSON files. When filesDir is null, nothing is
	 * deleted. The boolean returned by delete() is not checked.
	 */
	void clearCachedFiles() {
		log("Clearing update vars");
		MiddlewareState.reset();
		if (MiddlewareState.filesDir != null) {

			File filesDir = new File(MiddlewareState.filesDir);
			// delete all cached files for this reader
			File mp200ConfigFile = new File(filesDir,
					"cachedmp200config.json");
			if (mp200ConfigFile.exists()) {
				log("deleting CACHED_MP200_CONFIG");
				mp200ConfigFile.delete();
			} else {
				log("CACHED_MP200_CONFIG does not exist");
			}

			File manifestFileCache = new File(filesDir,
					"middlware_manifest.json");
			if (manifestFileCache.exists()) {
				log("deleting MIDDLEWARE_MANIFEST");
				manifestFileCache.delete();
			} else {
				log("CACHED_MP200_CONFIG does not exist");
			}

			File merchcaps = new File(filesDir,
					"merchconfig.json");
			if (merchcaps.exists()) {
				log("deleting MERCH_CAPABILITIES_FILE");
				merchcaps.delete();
			} else {
				log("CACHED_MP200_CONFIG does not exist");
			}
			
			File userCachedConfig = new File(filesDir,
					"userterminalconfig.json");
			if (userCachedConfig.exists()) {
				log("deleting CACHED_VALID_CONFIG");
				userCachedConfig.delete();
			} else {
				log("CACHED_MP200_CONFIG does not exist");
			}
			
			File merchInfoCache = new File(filesDir,
					"merchinfo.json");
			if (merchInfoCache.exists()) {
				log("deleting MERCH_INFO_FILE");
				merchInfoCache.delete();
			} else {
				log("CACHED_MP200_CONFIG does not exist");
			}

		} else {
			logInfoTagged(tag,
					"filesDir is null here. Cannot delete cached files");
		}
	}
	/**
	 * A null thread or a finished one counts as not running, which allows a new request.
	 */
	private boolean isRunning(Thread thread) {
		return (thread != null && thread.isAlive());
	}

	/**
	 * For either kind of info, it returns the cached JSON when MiddlewareState holds it. Otherwise
	 * it starts a GET_MERCHANT_CAPABILITIES task with the flags {capabilities, refresh} on a new
	 * thread and returns null. It throws while the previous thread for that kind is still alive.
	 */
	protected JSONObject requestInfo(final boolean capabilities, final boolean refresh) throws MiddlewareException {
		log("Getting " + ((capabilities) ? "capabilities" : "info"));
		if (capabilities) {
			if (MiddlewareState.merchantCapabilities != null) {
				String url = MiddlewareState.merchantCapabilities;

				logInfoTagged(tag, "Singleton has capabilities");
				JSONObject response;
				try {
					response = new JSONObject(url);
				} catch (Exception e) {
					throw new MiddlewareException(
							"Merchant capabilities not available due to JSON error");
				}

				return response;

			} else {
				if (!isRunning(capabilitiesThread)) {
					capabilitiesThread = new Thread() {
						public void run() {
							UpdateTask capTask = taskCallback
									.getCapabilitiesTask(capabilities, refresh);
							capTask.execute();
						}
					};
					capabilitiesThread.start();
					return null;
				} else
					throw new MiddlewareException(
							"Merchant capabilites have already been requested, please wait for callback");

			}
		} else {
			if (MiddlewareState.merchantInfo != null) {
				// get file from cache
				JSONObject json;
				try {
					json = new JSONObject(MiddlewareState.merchantInfo);
				} catch (Exception e) {
					throw new MiddlewareException(
							"Merchant capabilities not available");
				}
				return json;
			} else {
				if (!isRunning(gatewayInfoThread)) {
					gatewayInfoThread = new Thread() {
						public void run() {
							UpdateTask capabilitiesTask = taskCallback
									.getCapabilitiesTask(capabilities, refresh);
							capabilitiesTask.execute();
						}
					};
					gatewayInfoThread.start();
				} else
					throw new MiddlewareException(
							"Gateway info has already been requested, please wait for callback");
			}

		}

		return null;
	}

	protected void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Writes all MD5 files from the Gateway server to the MP200.
	 */
	private void writeMd5Files(HashMap<String, byte[]> g_md5List) {
		logInfo("writeMD5FilesFromGatewayToMP200");

		for (String md5File : g_md5List.keySet()) {
			if (cancelled) {
				break;
			}
			uploadFile(md5File, g_md5List.get(md5File));
		}
		if (cancelled) {
			notifyConnected();
			return;
		}
		updateFromManifest();
	}

	/**
	 * The manifest (firmware, terminal config) part of the connect-time update, as in parts 001 and 002:
	 * device info, manifest, the user's terminal config, the files to update; without any, connected.
	 */
	private void updateFromManifest() {
		getDeviceInfo(false);
		UpdateTask manifestTask = taskCallback.taskQueue.createTask(taskCallback, RequestType.GET_MANIFEST, null, false);
		manifestTask.execute();
		UpdateTask termConfigTask = taskCallback.taskQueue.createTask(taskCallback, RequestType.GET_MERCHANT_TERM_CONFIG, null, false);
		termConfigTask.execute();
		try {
			ArrayList<JSONObject> stems = new UpdateChecker().findUpdates((TerminalConfig) termConfigTask.result,
					QuickChipConfig.fromJson("mp200", new JSONObject(MiddlewareState.merchantCapabilities)), null,
					((TaskFactory.ManifestTask) manifestTask).manifest);
			if (stems != null) {
				// Set before performUpdate, so the device counts as ready while updates run.
				MiddlewareState.isConnectedAndReady = true;
				performUpdate(stems, false);
				if (!cancelled) {
					return;
				}
			}
		} catch (Exception e) {
			logInfoTagged(tag, "Manifest update check failed: " + e.getMessage());
		}
		notifyConnected();
	}
	
	private void notifyConnected() {
		setConnected(true);
		listener.onConnected();
		listener.onStatusChanged("Connected");
		
	}
	
	

	@Override
	void log(String msg) {
		String cls = this.getClass().getSimpleName();
		logDebugTagged(cls, msg);
	}

	/**
	 * Bridges task callbacks to this updater and to the app listener. Its TaskFactory is created
	 * in the constructor and bound to the updater.
	 */
	class ReaderCallbackAdapter implements TaskListener {
		private final DeviceUpdater updater;
		TaskListener callback;
		private TaskFactory taskQueue;

		protected ReaderCallbackAdapter(DeviceUpdater updater) {
			this.updater = updater;
			callback = this;
			if (taskQueue == null) {
				taskQueue = new TaskFactory(updater);
				callback = this;
			}
		}

		UpdateTask getKsnTask(Object waitLock) {
			if (taskQueue == null) {
				taskQueue = new TaskFactory(updater);
				callback = this;
			}

			return taskQueue.createTask(callback,
					RequestType.GET_KSN_INFO, waitLock, false);
		}

		UpdateTask getDeviceInfoTask(Object waitLock) {
			if (taskQueue == null) {
				taskQueue = new TaskFactory(updater);
				callback = this;
			}

			return taskQueue.createTask(
					callback, RequestType.GET_DEVICE_INFO, waitLock,
					false);
		}

		
		/**
		 * Passes the flag array as the task's argument where the KSN and device-info tasks pass
		 * waitLock.
		 */
		UpdateTask getCapabilitiesTask(boolean capabilities, boolean refresh) {
			if (taskQueue == null) {
				taskQueue = new TaskFactory(updater);
			}
			
			return taskQueue.createTask(callback,
					RequestType.GET_MERCHANT_CAPABILITIES, new boolean[] { capabilities, refresh }, true);
		}

		@Override
		public void onTaskFinished() {
			log("onTaskFinished - name = ");
		}

		@Override
		public void onResult(RequestType name, Object result) {
			logDebugTagged(tag, "Got result from " + name);
			
			if (result == null) {
				logDebugTagged(tag, "Result is null, ignoring");
				return;
			}
			logDebugTagged(tag, "Result = " + result.toString());
			switch (name) {
			case GET_KSN_INFO:
				MiddlewareState.ksnInfo = (HashMap<String, String>) result;
				break;
			case  GET_DEVICE_INFO:
				MiddlewareState.deviceInfo = (HashMap<String, String>) result;
				break;

			case GET_MD5_FILE_FROM_GATEWAY:
				logInfoTagged(tag, "Got MD5 Files from Gateway ");
				writeMd5Files((HashMap<String, byte[]>) result);
				break;
			case GET_MERCHANT_CAPABILITIES:
				logInfoTagged(tag, "GET_MERCHANT_CAPABILITIES finished");
				break;
			default:
				logDebugTagged(tag, "Default condition hit with" + name);
			}
				
		}

		@Override
		public void onError(MiddlewareException2 exception, boolean disableEmv) {
			logDebugTagged(tag, "Task Exception caught: " + exception.getErrorCode());
			logDebugTagged(tag, "Exception reason: " + exception.getDevReason());
			logDebugTagged(tag, "Disable EMV? " + disableEmv);
		}

		@Override
		public void onMerchantCapabilities(JSONObject manifest) {
			listener.onMerchantCapabilitiesReceived(manifest);
			
		}

		@Override
		public void onGatewayInfo(JSONObject capabilities) {
			listener.onGatewayInfoReceived(capabilities);
			
		}

		@Override
		public void onGatewayError(UE_ERROR error) {
			listener.onError(error);
			
		}

	}
}
