/*
 * Runs an MP200 update. startUpdates starts one background thread that follows a fixed path: it
 * fetches merchant capabilities and derives the processor, then fetches the manifest on a second
 * thread while it reads the cached user config and the device's custom config. Updater_Checker
 * then picks the manifest stems to install, which go to updateFilesFromManifestEntries; when there
 * are none, updaterFinished is called instead. Every task comes from Updater_TaskFactory with this
 * object as its listener. Shared state such as isUpdating, emvEnabled and ignoreData lives in
 * static UEM_Singleton fields, and progress, errors and reconnects go out through the inherited
 * connectionInterface and deviceInterface. A missing processor or a failed check disables EMV and
 * calls cancelUpdate.
 */
package com.talvilin.middleware.protectedclasses;

import com.talvilin.middleware.publicclasses.TerminalConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

class MP200_Updater extends Updater_FileTransferUtil implements Updater_TaskListener {
	private final boolean debug = true;
	/**
	 * Hours in a week: 24 * 7 = 168.
	 */
	private final long ONE_WEEK_HOURS = 24 * 7;
	private final Object threadLock = new Object();

	private final String filesDir;

	private final MP200_ErrorStream errorStream;

	private Thread updateThread;
	private Thread getFileFromMP200Thread;
	private Thread updateTheFilesThread;
	private Thread checkUserUpdateThread;

	JSONObject merchantCapabilities;
	Thread mainUpdateThread;
	ArrayList<Updater_Task> asyncTasks = new ArrayList<Updater_Task>();

	private boolean gettingFileFromMP200 = false;

	private MP200_BTHelper bth;

	private UELogP logs;
	private String TAG = MP200_Updater.class.getSimpleName();

	private boolean writeOK;

	private String chunks = "";
	private boolean reading;

	private final boolean isCancelled = false;
	private int totBytesRead;

	private BlockingQueue<Updater_Task> updaterTaskQ;
	private Updater_TaskRunner taskRunner;
	private Updater_TaskFactory taskFactory;
	/**
	 * Bounded to 15 tasks; this queue, not updaterTaskQ, is the one handed to the
	 * Updater_TaskRunner in initUpdater.
	 */
	BlockingQueue<Updater_Task> q = new LinkedBlockingQueue<Updater_Task>(15);
	private boolean readyToFinish = false;
	private ArrayList<JSONObject> mani_stems_written;
	Updater_TaskListener taskListener;


	/**
	 * Makes this object the listener for every task the factory builds. It also reads
	 * UEM_Singleton.filesDir once, so later changes to that static field do not move where
	 * startHere reads cached files.
	 */
	MP200_Updater(MP200_ErrorStream es, MP200_ConnectionInterface callback, MP200_DeviceInterface deviceInterface) {
		super(callback, deviceInterface);

		errorStream = es;
		taskListener = this;

		filesDir = UEM_Singleton.filesDir;
	}

	/**
	 * Main method to trigger updating.
	 *
	 */
	void startUpdates() {
		log2("startUpdates called");
		// Returns at once; the update itself runs on mainUpdateThread.
		initUpdater();

	}

	/**
	 * Throws and catches an exception only to print the current call stack to standard error.
	 */
	void whoCalledMe() {
		try {
			throw new Exception("Checking who called me-----------");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	private void initUpdater() {
		log2("Entering initUpdater");

		// A call made while the previous run is still alive is ignored rather than starting a
		// second startHere.
		if (threadStarted(mainUpdateThread)) {
			log2("Main Update Thread already started");
			return;
		}
		// The factory must exist before startHere runs, because the get...Task helpers call it;
		// getMerchCapabilitiesTask alone returns null when it is missing.
		taskRunner = new Updater_TaskRunner(q, taskListener);
		taskFactory = new Updater_TaskFactory(this);

		// Set before the thread starts, so other code sees an update in progress from this point
		// on.
		UEM_Singleton.isUpdating = true;
		UEM_Singleton.ignoreData = false;

		if (updaterTaskQ != null) {
			updaterTaskQ = new ArrayBlockingQueue<Updater_Task>(10);
		}

		log2("new instance of mainUpdateThread");
		mainUpdateThread = new Thread() {
			public void run() {
				startHere();

			}
		};

		mainUpdateThread.start();
		log("updater initialized and started");
	}

	private void updaterFinished() {

		log2("updaterFinished called");
		// Clears the update flags and kills each task still held in updaterTaskQ; when there is no
		// queue, nothing is killed.
		UEM_Singleton.isUpdating = false;
		UEM_Singleton.ignoreData = false;

		if (updaterTaskQ != null) {
			for (Updater_Task task : updaterTaskQ) {
				task.kill();
			}
		}

		log("Updater Finished");

	}

	/**
	 * Method where middleware checks for updates/ starts updating.
	 *
	 */
	private void startHere() {
		// The processor is the only input the manifest request needs, so it is resolved first and
		// synchronously. The same call stores merchantCapabilities, which is read again below.
		String processor = null;

		// Create / Build merch capabilities task
		Updater_Task merchCapabilitiesTask = getMerchCapabilitiesTask();

		// get || set processor from merch capabilities task
		processor = executeMerchCapabilitiesTask(merchCapabilitiesTask);

		log2("Merchant capabilites = " + merchantCapabilities);

		// if merchCaps return null - exit and cancel update
		if (processor == null) {
			// EMV is disabled before cancelUpdate, so it is already off when cancelUpdate calls
			// deviceInterface.connected().
			log("Could not determine processor. Cancelling update and disabling EMV");
			UEM_Singleton.emvEnabled = false;
			cancelUpdate();
			return;
		}

		// Build the getTheManifest Task
		final Updater_Task manifestTask = getManifestTask(processor);
		// The manifest is fetched on its own thread so that the cached config read and the MP200
		// config task below can run meanwhile.
		Thread manifestThread = new Thread(manifestTask);
		manifestThread.start();


		JSONObject cachedValidConfig = null;
		try {
			// The cached user terminal config is optional; a missing file is only logged.
			cachedValidConfig = getCachedFile(filesDir, USER_TERMINAL_CONFIG, false);
		} catch (FileNotFoundException e) {
			// do nothing - user has not created a cached terminal config file and not set one at runtime.
			log2("No cached terminal config found");
		}

		TerminalConfig termConfigFromUser = UEM_Singleton.userTerminalConfigIn;

		log2("Terminal config from user? " + termConfigFromUser);

		log2("Getting MP200 Config");
		Updater_Task mp200ConfigTask = getMP200CustomConfig();
		JSONObject mp200Config = executeMP200CustomConfigTask(mp200ConfigTask);

		log2("Got MP200 Config = " + mp200Config);
		log2("merchantCapabilities = " + merchantCapabilities);

		// Built from the merchantCapabilities field that executeMerchCapabilitiesTask filled in
		// above.
		TerminalConfig maxMerchCapabilities = merchCapabilitiesJSONToTerminalConfig(merchantCapabilities);
		log2("maxMerchCapabilities null? " + maxMerchCapabilities);

		// wait till the manifest thread is finished


		log2(TAG, "Wating for manifest..");
		// Polls isAlive in a tight loop, with no sleep, until the manifest task's run returns;
		// only then is its result read.
		while (manifestThread.isAlive()) {
			// WAIT------
		}

		log2("Manifest thread is finished..");

		Updater_Checker checker = new Updater_Checker();

		// A result that is not a JSONObject becomes null here and reaches the checker as a null
		// manifest.
		JSONObject manifest = executeManifestReturnTask(manifestTask);

		try {

			log("Checking if update is needed.");
			// The checker weighs the user's config against the merchant capabilities, the device
			// config and the manifest. It returns the stems to install, returns null when nothing
			// needs updating, or throws.
			ArrayList<JSONObject> mani_stems = checker.checkNeedsUpdate(termConfigFromUser, maxMerchCapabilities, mp200Config, manifest);

			// Return list of manifest stems to all updating or NULL if nothing
			// to update.
			if (mani_stems != null) {

				log2("got mani stems" + mani_stems.toString());
				log("Got update list.  Updating!");

				UEM_Singleton.isConnectedAndReady = true;
				updateFilesFromManifestEntries(mani_stems);

			} else {

				// No updates required.
				log2("mani stems null, no updates required");
				updaterFinished();
			}

		} catch (MP200_BaseMiddlewareException e) {
			// There was an exception in checking if the update was needed.
			log2(TAG, "Exception caught");
			// A failed check is treated like an unknown processor: EMV goes off and the update is
			// cancelled.
			UEM_Singleton.emvEnabled = false;
			cancelUpdate();
		}

	}

	private JSONObject executeManifestReturnTask(Updater_Task manifestTask) {
		// Only the return step is called, because the task has already been run on manifestThread.
		Object obj = manifestTask.executeReturnTask();
		if (obj instanceof JSONObject)
			return (JSONObject) obj;
		return null;
	}


	private TerminalConfig executeStoredTermConfigTask(Updater_Task storedTermConfig) {
		Object taskReturn;

		// Runs the task, then fetches its result; a JSONObject is converted with FileUtils, and
		// anything else, null included, gives null.
		storedTermConfig.executeTask();
		taskReturn = storedTermConfig.executeReturnTask();

		if (taskReturn instanceof JSONObject) {
			JSONObject config = (JSONObject) taskReturn;

			return FileUtils.jsonToTerminalConfig(config);
		}
		return null;
	}




	private JSONObject executeMP200CustomConfigTask(Updater_Task mp200ConfigTask) {
		// Uses the same run-then-read order; a null or non-JSONObject result is logged as an
		// unreadable device config and returned as null.
		mp200ConfigTask.executeTask();
		Object taskReturn = mp200ConfigTask.executeReturnTask();
		if (taskReturn instanceof JSONObject) {
			JSONObject mp200Config = (JSONObject) taskReturn;
			return mp200Config;
		} else {
			log2("No readable config file on MP200");
			return null;
		}
	}

	/**
	 * Executes the MerchCapabilitites Task, taking care of any exceptions that may be thrown/caught
	 *
	 * @param merchCapabilitiesTask
	 * @return String processor value from merch capabilities
	 */
	String executeMerchCapabilitiesTask(Updater_Task merchCapabilitiesTask) {
		log("Executing merch capabilities task.");
		Object taskReturn = null;
		String processor = null;

		// A null task, as returned before initUpdater builds the factory, leaves taskReturn null
		// and is handled as a bad result below.
		if (merchCapabilitiesTask != null) {
			merchCapabilitiesTask.executeTask();
			taskReturn = merchCapabilitiesTask.executeReturnTask();
		}

		// if we've got JSONObject, it's probably merch capabilities
		if (taskReturn instanceof JSONObject) {
			log2("Got merchant capabilities, getting processor");
			// Stored even when the processor later proves missing, so getUserCaps still sees the
			// capabilities.
			merchantCapabilities = (JSONObject) taskReturn;

			processor = getProcessor(merchantCapabilities);

			log2("processor = " + processor);

			// Can't determine processor... bad
			if (processor == null) {
				log("Processor is null");
				// Both failure paths disable EMV and return null; startHere relies on that null to
				// cancel the update.
				UEM_Singleton.emvEnabled = false;
				/**
				 * here cancel update, set EMV disabled
				 */
				onCancelUpdate();
				return null;
			}
			return processor;
		} else {
			// Result does not match expected format
			log("merchCapabilitiesTask returned bad results: " + taskReturn);
			UEM_Singleton.emvEnabled = false;
			/**
			 * here cancel update, set EMV disabled
			 */

			onCancelUpdate();
			return null;
		}
	}

	Updater_Task getDeviceInfoTask() {
		return taskFactory.createTask(taskListener, UTASK.GET_DEVICE_INFO, null, false);
	}

	Updater_Task getMerchantTermConfigTask() {
		return taskFactory.createTask(taskListener, UTASK.GET_MERCHANT_TERM_CONFIG, null, false);
	}

	Updater_Task getMerchCapabilitiesTask() {
		if (taskFactory != null) {
			return taskFactory.createTask(taskListener, UTASK.GET_MERCHANT_CAPABILITIES, null, true);
		}
		return null;
	}

	Updater_Task getMP200CustomConfig() {
		return taskFactory.createTask(taskListener, UTASK.GET_MP200_CONFIG, null, false);
	}

	Updater_Task getManifestTask(String processor) {
		// The processor reaches the manifest task as the only element of the args array.
		Object[] args = new Object[1];
		args[0] = processor;
		return taskFactory.createTask(taskListener, UTASK.GET_MANIFEST, args, true);
	}

	/**
	 * Checks whether the user's input is valid, logical terminal config
	 *
	 * @param users_settings_in
	 * @return true if valid
	 * @throws MP200_BaseMiddlewareException in case of illogical terminal config
	 */
	private boolean checkSettingsCompatibleOrThrow(TerminalConfig users_settings_in, TerminalConfig merchant_caps)
			throws MP200_BaseMiddlewareException {

		// Make the checks to see if the merch_capabilities supports the users_settings.
		if (users_settings_in.isEnable_emv()) {
			boolean merch_can_do_emv = merchant_caps.isEnable_emv();


			if (!merch_can_do_emv) {
				UEM_Singleton.emvEnabled = false;
				throw new MP200_BaseMiddlewareException(
						SOME_ERROR.INVALID_TERMINAL_CONFIG,
						"User enabled EMV but merchant does not have EMV capabilities.");
			}
		}
		// Reached whenever the EMV check does not throw, including when the user left EMV off. So
		// user EMV off with merchant EMV off still sets emvEnabled to true.
		UEM_Singleton.emvEnabled = true;

		// The remaining checks follow the same rule: a feature the user turns on must also be on
		// in the merchant capabilities, or INVALID_TERMINAL_CONFIG is thrown. The first mismatch
		// ends the method, so the later checks are skipped.
		if (users_settings_in.isEnable_contactless()) {
			boolean merch_can_do_cless = merchant_caps.isEnable_contactless();
			if (!merch_can_do_cless) {

				throw new MP200_BaseMiddlewareException(
						SOME_ERROR.INVALID_TERMINAL_CONFIG,
						"User enabled Contactless but merchant does not have contactless capabilities.");
			}
		}

		if (users_settings_in.isEnable_debit_msr()) {
			boolean merch_can_do_msr = merchant_caps.isEnable_debit_msr();
			if (!merch_can_do_msr) {
				throw new MP200_BaseMiddlewareException(
						SOME_ERROR.INVALID_TERMINAL_CONFIG,
						"User enabled MSR Debit but merchant does not have MSR Debit capabilities.");
			}
		}

		if (users_settings_in.isEnable_tip_adjust()) {
			boolean merch_can_do_tip_adj = merchant_caps.isEnable_tip_adjust();
			if (!merch_can_do_tip_adj) {
				throw new MP200_BaseMiddlewareException(
						SOME_ERROR.INVALID_TERMINAL_CONFIG,
						"User requests tip adjust but merchant not capable.");
			}
		}

		return true;

	}

	/**
	 * Builds a task that requests the first chunk of a file from the MP200.
	 */
	@Deprecated
	Updater_Task downloadFileFromMP200(String filename) {
		// The filename is passed to the task constructor; run only marks the task started, and the
		// request is sent from executeTask.
		return new Updater_Task(taskListener, (Object) filename, false) {
			final String TAG = "Task_downloadFileFromMP200";
			@Override
			UTASK getName() {
				return null;
			}

			@Override
			public void run() {
				isStarted = true;
			}

			@Override
			void executeTask() {
				log("downloadFileFromMP200 called");

				reading = true;
				gettingFileFromMP200 = true;
				log2("Writing command to get first chunk of " + filename);
				// Asks for the first 4096 bytes at offset 0, the same size as blocksize.
				int count = 4096;
				int offset = 0;
				reading = true;

				try {
					byte[] out = MP200_CommandBuilder.getReceiveDataCommand(offset, count);
					writeBytes(out);

				} catch (IOException e) {
					taskListener.logTask(TAG, "IOException ");
					taskListener.logTask(TAG, e.getMessage());

					// After a failed write, the close frame from closeWrite is sent.
					closeWrite();
				}
			}

			@Override
			Object executeReturnTask() {
				return null;
			}

			@Override
			public void kill() {

			}
		};
	}

	private float filesize = -1;
	private long timestart;

	/**
	 * Maps a file name to a label using the first substring that matches, in the order below, or
	 * to an empty string when none does. For example, "x_tc_allcvm" gives "Terminal Configuration
	 * - All CVM" and "x_CardSel_NO" gives "MSR Debit Selection - Disabled". All checks are
	 * case-sensitive.
	 */
	String getNiceFileNameForProgressBar(String filename_from) {
		String niceName = "";
		if (filename_from.contains("_tc_")) {
			return "Terminal Configuration - " + (filename_from.contains("allcvm") ? "All CVM" : "Tip Adjust");
		} else if (filename_from.contains("_fw_")) {
			return "Firmware";
		} else if (filename_from.contains("_app_")) {
			return "Base Application";
		} else if (filename_from.contains("_CardSel_")) {
			return "MSR Debit Selection - " + (filename_from.contains("NO") ? "Disabled" : "Enabled");
		} else if (filename_from.contains("_logos_")) {
			return "Logos";
		} else if (filename_from.contains("_pub_")) {
			return "Resources File";
		}
		return niceName;
	}

	private void updateProgress(String title, String msg, float progress) {
		log("Updating Progress: " + msg);
		this.connectionInterface.onProgressUpdate(title, msg, progress);
	}


	/**
	 * Each one-argument form tags with this class's simple name; the two-argument forms pass
	 * straight through to the superclass.
	 */
	void log(String text) {
		super.log(MP200_Updater.class.getSimpleName(), text);
	}

	@Override
	protected void log2(String text) {
		super.log2(MP200_Updater.class.getSimpleName(), text);
	}

	@Override
	protected void log(String tag, String text) {
		super.log(tag, text);
	}

	@Override
	protected void log2(String tag, String text) {
		super.log2(tag, text);
	}

	private final long MS_TO_HOURS = 0L;
	/**
	 * 4 * 1024 = 4096 bytes.
	 */
	private final int blocksize = 1024 * 4;

	@Override
	public void onConfigDetailsReceived(HashMap<String, String> configValues) {

	}

	@Override
	public void onInvalidFile() {
		log2("Invalid file detected");
	}


	private int okwriteCount = -1;
	private boolean wroteMP200UserConfigFile = false;
	UpdateHandlerMethods updateHandler;

	UpdateHandlerMethods getUpdateHandler() {

		// Created on the first call; the same instance is returned after that.
		if (updateHandler == null) {
			updateHandler = new UpdateHandlerMethods();
		}

		return updateHandler;
	}

	class UpdateHandlerMethods {

	}

	private void closeWrite() {
		// The LRC covers only the two command bytes. The frame is 0x00 0x03, those two bytes and
		// the LRC's first byte, and the leading 0x0003 matches the three bytes that follow it.
		byte[] lrc = MP200_MSGFormatter.calculateLRC(new byte[]{(byte) 0xa4, 0x00});
		byte[] close = new byte[]{0x00, 0x03, (byte) 0xa4, 0x00, lrc[0]};
		writeBytes(close);

	}

	private final boolean doUpdate = false;
	private boolean doCallback;

	/**
	 * Reads the processor from the "creditcard" entry of the merchant capabilities.
	 *
	 * @return the processor, or null if it can't be read
	 */
	private String getProcessor(JSONObject merchCapabilites) {
		log2("Getting Processor.. ");
		String processor = null;
		try {
			// A missing "creditcard" or "processor" key raises JSONException and leaves processor
			// null; {"creditcard":{"processor":"P"}} yields "P".
			processor = merchCapabilites.getJSONObject("creditcard").getString("processor");
		} catch (JSONException e) {
			log2("JSONException when getting processor from merch capabilities");
		}
		log("Processor = " + processor);
		return processor;
	}

	private final String MIDDLEWARE_MANIFEST = "middlware_manifest.json";
	private final String MERCH_INFO_FILE = "merchinfo.json";
	private final String CUSTOM_USER_SETTINGS_FILE = "customsettings.json";
	private final String MERCH_CAPABILITIES_FILE = "merchconfig.json";
	private final String USER_TERMINAL_CONFIG = "userterminalconfig.json";
	private final String CACHED_MP200_CONFIG = "cachedmp200config.json";

	/**
	 * Reads the static UEM_Singleton.filesDir at call time, not the filesDir field. It deletes the
	 * cached MP200 config, manifest, merchant capabilities and user terminal config, and skips any
	 * file that does not exist.
	 */
	void clearCachedFiles() {
		if (UEM_Singleton.filesDir != null) {
			File directory = new File(UEM_Singleton.filesDir);
			File f = new File(directory, CACHED_MP200_CONFIG);
			if (f.exists()) {
				f.delete();
			}
			f = new File(directory, MIDDLEWARE_MANIFEST);
			if (f.exists()) {
				f.delete();
			}
			f = new File(directory, MERCH_CAPABILITIES_FILE);
			if (f.exists()) {
				f.delete();
			}
			f = new File(directory, USER_TERMINAL_CONFIG);
			if (f.exists()) {
				f.delete();
			}
		} else {
			log("filesDir is null here. Cannot delete cached files");
		}
	}

	public JSONObject getUserCaps(String sourceKey, String pin,
	                              boolean capabilities) {
		/**
		 * Get the processor from merch capabilities
		 */
		Updater_Task mc = getMerchCapabilitiesTask();
		// Runs the capabilities task on the calling thread. The returned field is replaced only
		// when that task yields a JSONObject, so a failed call returns whatever was stored before,
		// possibly null.
		String processor = executeMerchCapabilitiesTask(mc);

		log2("Processor = " + processor);

		return merchantCapabilities;
	}

	// __ Updater_TaskListener methods

	@Override
	public void onTaskFinished() {
		log2("onTaskFinished - name = ");

	}

	@Override
	public void handleResult(UTASK taskname, Object result) {
		log2("Got result from " + taskname);
		log2("Result = " + result.toString());
	}

	@Override
	public void onExceptionCaught(MP200_BaseMiddlewareException exception,
	                              boolean disableEMV) {
		log2("Task Exception caught: " + exception.getMiddlewareError());
		log2("Exception reason: " + exception.getDevReason());
		log2("Disable EMV? " + disableEMV);

	}

	@Override
	public void logTask(String tag, String message) {
		log2(tag, message);
	}

	@Override
	public void onRebootHappening() {
		// The flag is set before the progress callback, so it is already set for anything that
		// callback triggers.
		UEM_Singleton.updaterWaitForReboot = true;
		updateProgress("Updating", "MP200 will now reboot. Please wait.", -3.0F);
	}

	@Override
	public void onCancelUpdate() {

	}


	private void uploadFilesToMP200(final HashMap<JSONObject, String> files)
			throws JSONException, IOException,
			MP200_BaseMiddlewareException {
		log2("Uploading files to MP200");

		// A null or empty map is an UPDATE_FAILED error, thrown before any thread starts.
		if (files == null || files.size() == 0) {
			throw new MP200_BaseMiddlewareException(SOME_ERROR.UPDATE_FAILED);
		}

		Set<JSONObject> jobjects = files.keySet();

		// Uploads run on a new thread, so this method returns at once and later failures reach
		// connectionInterface instead of the caller.
		new Thread() {
			public void run() {


				for (JSONObject mani_stem : jobjects) {

					log2("- Mani Stem =" + mani_stem.toString());
					log2("File Path = " + files.get(mani_stem));
					log2("files.get(mani_stem) = "
							+ files.get(mani_stem).toString());

					log2("Waiting for updateTheFilesThread... Already updaing a file");
					// Polls every 100 ms while updateTheFilesThread is alive, so each file starts
					// only after that thread ends.
					while (updateTheFilesThread != null
							&& updateTheFilesThread.isAlive()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					try {
						// The map value is the local path and the key's "dest" entry is the name
						// on the device. A failure is reported, and the loop moves on to the next
						// stem.
						updateTheFiles(
								files.get(mani_stem),
								mani_stem.getString("dest"),
								false);
					} catch (MP200_BaseMiddlewareException e) {
						connectionInterface.onBaseMiddlewareExceptionCaught(e);
					} catch (JSONException e) {
						connectionInterface
								.onBaseMiddlewareExceptionCaught(new MP200_BaseMiddlewareException(
										SOME_ERROR.FORMATTING_EXCEPTION, "JSONException caught in uploadFilesToMP200()", e));
					}
				}

			}
		}.start();

	}

	private void checkExistsOnMP200(String filename) {
		log2("checkExistsOnMP200 called()");
		// Empties the chunk buffer before the select command, so data read for this file starts
		// from nothing.
		chunks = "";
		log2("Checking if the file " + filename + " exists on MP200");
		selectFileCommand(filename, true);

	}

	/**
	 * Synchronized on this updater, so two select commands cannot interleave.
	 */
	private synchronized void selectFileCommand(String filename, boolean read) {
		byte[] selectCMD = MP200_CommandBuilder.selectFile(filename, read);
		log2("Writing Select File Command! " + new String(selectCMD));
		writeBytes(selectCMD);
	}

	void readDeviceInfo() {
		log2("readDeviceInfo() called");
		byte[] cmd = MP200_CommandBuilder.getDeviceInfoCommand();
		writeBytes(cmd);
	}

	/**
	 * Set the connection status of the device - if the connection is lost while updating,
	 * the connectionInterface is asked to reconnect.
	 *
	 * @param connected
	 */
	void setIsConnected(boolean connected) {
		log2("Setting is connected " + connected + ", Is Updating? " + UEM_Singleton.isUpdating);
		// Only a drop during an update triggers a reconnect; a restored connection is just logged.
		if (!connected && UEM_Singleton.isUpdating) {
			connectionInterface.tryConnect();
		}
	}


	/**
	 * Sleeps for time milliseconds; an interrupt ends the sleep early, and the method returns
	 * either way.
	 */
	void goToSleepThread(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			if (Thread.interrupted()) {
				return;
			}
		}
	}

	/**
	 * Writes the MP200 config to the cached config file and uploads it to the MP200
	 * as its custom config. Exceptions are passed to the handler.
	 */

	private void updateMP200ConfigFileToReflectChange() {
		log2("updateMP200ConfigFileToReflectChange");
		JSONObject obj = UEM_Singleton.MP200ConfigJSONObject;

		goToSleepThread(2000); // just wait a little bit to make sure we're not
							   // writing while downloading..
		try {
			// A null MP200ConfigJSONObject fails here inside the try and is reported as
			// GENERAL_EXCEPTION_CAUGHT.
			log2("Update MP200 to reflect change: \n" + obj.toString(1));
			// Saves the config as the cached file in filesDir, then uploads that file under the
			// device name custom_config.txt.
			String s = writeBytesToFile(filesDir, CACHED_MP200_CONFIG, obj
					.toString().getBytes());
			File f = new File(s);
			updateTheFiles(f.getPath(), "custom_config.txt", false);
		} catch (MP200_BaseMiddlewareException e) {
			handle(e);
		} catch (Exception e) {
			handle(new MP200_BaseMiddlewareException(
					SOME_ERROR.GENERAL_EXCEPTION_CAUGHT,
					"Exception updateMP200ConfigFileToReflectChange", e));
		}

	}

	/**
	 * Concurrent methods for dealing with files - so can be done by multiple
	 * threads
	 *
	 * @param mani_stem
	 */
	synchronized void addtoWritten(JSONObject mani_stem) {
		// Synchronized on this, so threads appending written stems do not interleave.
		mani_stems_written.add(mani_stem);
	}

	/**
	 * True only for a non-null thread that is still running; a finished thread counts as not
	 * started.
	 */
	private boolean threadStarted(Thread thread) {
		if (thread != null && thread.isAlive()) {
			return true;
		}

		return false;
	}

	int tries = 0;
	private ArrayList<JSONObject> mani_stems_to_update;
	boolean isWaiting = false;
	private Thread performTermUpdate;
	private Thread checkConfigThread;

	public synchronized boolean isWaiting() {
		return isWaiting;
	}

	/**
	 * Cancels the update due to error/ exception in update.
	 */
	public void cancelUpdate() {
		// Interrupts each worker thread that exists so that sleeping or waiting ones wake, then
		// removes the cached files. It then clears isUpdating and sets bypassNextConnectUpdate,
		// both before telling the device interface it is connected.
		log2("cancelUpdate called");
		// Interrupt in case in Sleep
		log2("emv enabled? " + UEM_Singleton.emvEnabled);
		if (mainUpdateThread != null) {
			mainUpdateThread.interrupt();
		}
		if (performTermUpdate != null) {
			performTermUpdate.interrupt();
		}
		if (updateThread != null) {
			updateThread.interrupt();
		}

		if (checkConfigThread != null) {
			checkConfigThread.interrupt();
		}

		clearCachedFiles();

		UEM_Singleton.isUpdating = false;
		UEM_Singleton.bypassNextConnectUpdate = true;
		deviceInterface.connected();
	}

	void onError(SOME_ERROR error) {
		log2("error received: " + error);
		switch (error) {
			case INVALID_FILE:
				onInvalidFile();
				break;
			case INVALID_PARAMETER:
				// Parameter and command errors both record a failed write first and then call
				// notifyLock, so whoever is woken sees writeOK false.
				writeOK(false);
				notifyLock();

				break;
			// UPDATE_ALREADY_STARTED goes to filterError; errors without a case here are only
			// logged.
			case UPDATE_ALREADY_STARTED:
				filterError(error);
				break;
			case INVALID_COMMAND:
				writeOK(false);
				notifyLock();

				break;
			default:
				break;

		}
	}
}
