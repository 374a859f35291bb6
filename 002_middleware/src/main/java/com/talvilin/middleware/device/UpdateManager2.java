/*
 * Finds out whether an MP200 terminal needs updated files and runs that update, and serves as the
 * CommListener for the tasks it creates. checkForUpdates reads KSN and device info, takes the
 * processor from the merchant capabilities, and fetches the manifest on a separate thread while it
 * reads the cached user terminal config and the device config. It then passes all of these to
 * UpdateChecker and updates from the entries it returns. When a step fails, EMV is turned off in
 * SdkState and cancelUpdate interrupts the worker threads, deletes the cached JSON files and
 * reports ready. Most of the shared state lives in static SdkState fields, and task results come
 * back through onEvent and through the UEMiddlewareInterface forwarding methods.
 */
package com.talvilin.middleware.device;

import com.talvilin.middleware.publicclasses.MiddlewareException;
import com.talvilin.middleware.publicclasses.TerminalConfig;
import com.talvilin.middleware.publicclasses.UEMiddlewareInterface;
import com.talvilin.middleware.struct.UE_ERROR;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the MP200 update check and passes merchant capabilities and gateway info
 * on to the middleware callback.
 */
class UpdateManager2 extends MP200Updater implements CommListener {
    private final boolean debugEnabled = true;
    private final long cacheLifetimeHours = 168;
    private final Object lock = new Object();
    private final String filesDir;
    private final ErrorListener context;
    private final UEMiddlewareInterface callback2;


    private Thread downloadThread;
    private Thread workerThread;
    private Thread infoThread;

    /*Merchant Capabilities*/
    JSONObject merchantCapabilities;
    /**
     * Started by initUpdater, checked with isRunning so a second start is refused, and interrupted
     * by cancelUpdate.
     */
    Thread updaterThread;
    ArrayList pendingCommands = new ArrayList();
    private boolean ksnRequested = false;

    private String tag3 = UpdateManager2.class.getSimpleName();
    private String statusText = "";
    private final boolean verboseLogging = false;
    private BlockingQueue queue;
    private WriteQueueThread taskExecutor;
    private TaskFactory taskFactory;
    /**
     * Holds at most 15 entries and is handed to the WriteQueueThread built in initUpdater.
     */
    BlockingQueue taskQueue = new LinkedBlockingQueue(15);

    private boolean initialized = false;

    /**
     * Set to this in the constructor. It is passed to every task and to the write-queue thread as
     * their listener.
     */
    CommListener self;
    private float progress = -1.0f;
    private final long pollDelay = 0L;

    private final int chunkSize2 = 0x001000;

    private int currentStep = -1;

    private boolean ready = false;

    /**
     * This field and gatewayInfoThread let getCapabilitiesOrInfo refuse a second request while the
     * earlier thread is still alive.
     */
    protected Thread merchantCapabilitiesThread;
    protected Thread gatewayInfoThread;

    private final boolean debugMode = false;

    int retryCount = 0;

    boolean terminalReady = false;

    UpdateManager2(ErrorListener context, TransactionListener listener, DeviceEvents serviceEvents, UEMiddlewareInterface callback) {
        super(listener, serviceEvents);
        this.callback2 = callback;
        this.context = context;
        self = this;
        // The directory is copied once at construction, so SdkState.filesDir must be set before
        // this object is built, and later changes to it are not seen here.
        filesDir = SdkState.filesDir;
    }


    void startConfigWrite() {
        logError("startUpdates called");
        initUpdater();
    }

    private void initUpdater() {
        logError("Entering initUpdater");
        // Without this guard a second call would replace the executor and factory while the
        // running updater still uses them.
        if (isRunning(updaterThread)) {
            logError("Main Update Thread already started");
            return;
        }
        taskExecutor = new WriteQueueThread(taskQueue, self);
        taskFactory = new TaskFactory(this);
        // The flag is raised before the thread starts, so onConnectionChanged treats a disconnect
        // from this point on as an interrupted update.
        SdkState.isUpdating = true;
        SdkState.ignoreData = false;

        if (queue != null) {
            queue = new ArrayBlockingQueue(10);
        }

        logError("new instance of mainUpdateThread");
        updaterThread = new UpdateRunThread(this);
        updaterThread.start();
        logInfo("updater initialized and started");
    }

    /*Update methods below here*/
    final void checkForUpdates() {
        // Blocks until both the KSN and device-info tasks have released the wait lock. The false
        // argument keeps device info from being pushed to statusHandler.
        fetchDeviceInfo(false);
        // Passes useUeCaps true and forceUpdate false. This call also creates taskFactory when it
        // is missing, and the manifest and config tasks below depend on that.
        UpdateTask merchCaps = createMerchantCapabilitiesTask(true, false);
        // Runs the task synchronously and, as a side effect, stores its JSON in
        // merchantCapabilities, which the logging and parseEmvConfig below read.
        String processor = resolveProcessor(merchCaps);
        logError("Merchant capabilites = " + merchantCapabilities);
        if (processor == null) {
            logInfo("Could not determine processor. Cancelling update and disabling EMV");
            SdkState.emvEnabled = false;
            cancelUpdate();
            return;
        }
        // The manifest is fetched on its own thread so it can overlap with reading the cached and
        // device configs.
        UpdateTask manifestTask = createManifestTask(processor);
        Thread manifestThread = new Thread(manifestTask);
        manifestThread.start(); // asynch start manifestThread

        try {
            // A missing cache file is only logged. The terminal config is then read from
            // SdkState.userTerminalConfigIn either way and may be null.
            readCachedJson(filesDir, "userterminalconfig.json", false);
        } catch (FileNotFoundException e) {
            logError("No cached terminal config found");
        }
        TerminalConfig userTerminalConfig = SdkState.userTerminalConfigIn;
        logError("Terminal config from user? " + userTerminalConfig);
        logError("Getting MP200 Config");
        JSONObject mp200Config = readMp200Config(createMp200ConfigTask());
        logError("Got MP200 Config = " + mp200Config);
        logError("merchantCapabilities = " + merchantCapabilities);



        TerminalConfig maxMerchCapabilities = parseEmvConfig(merchantCapabilities);
        logError("maxMerchCapabilities null? " + maxMerchCapabilities);

        logError(tag3, "Wating for manifest..");
        // Spins without sleeping until the manifest thread ends. extractJson does not run the
        // task, so reading it earlier could miss the result.
        while (manifestThread.isAlive()){
            /*Do Nothing*/
        }
        logError("Manifest thread is finished..");
        UpdateChecker updateChecker = new UpdateChecker();
        JSONObject manifest = extractJson(manifestTask);
        try {
            logInfo("Checking if update is needed.");
            // A null list means nothing needs updating. An ErrorCodeException turns EMV off and
            // cancels the whole update.
            ArrayList manifestStems = updateChecker.findUpdates(userTerminalConfig, maxMerchCapabilities, mp200Config, manifest);
            if (manifestStems != null) {
                logError("got mani stems" + manifestStems.toString());
                logInfo("Got update list.  Updating!");
                SdkState.isConnectedAndReady = true;
                updateFilesFromManifestEntries(manifestStems);
            } else {
                logError("mani stems null, no updates required");
                SdkState.isUpdating = false;
            }
        } catch (ErrorCodeException e) {
            logError(tag3, "Exception caught");
            SdkState.emvEnabled = false;
            cancelUpdate();
        }
    }

    /**
     * fetchDeviceInfo passes waitLock as the identifier and then blocks in waitForLock. The
     * factory is created lazily, so this works before initUpdater has run.
     */
    UpdateTask createKsnInfoTask(Object identifier) {
        if (taskFactory == null) {
            taskFactory = new TaskFactory(this);
            self = this;
        }
        return taskFactory.createTask(self, DeviceCommand.GET_KSN_INFO, identifier, false);
    }

    UpdateTask createDeviceInfoTask(Object identifier) {
        if (taskFactory == null) {
            taskFactory = new TaskFactory(this);
            self = this;
        }
        return taskFactory.createTask(self, DeviceCommand.GET_DEVICE_INFO, identifier, false);
    }

    /**
     * Only reads the stored result without executing the task. Any result that is not a
     * JSONObject, null included, becomes null.
     */
    private JSONObject extractJson(UpdateTask task) {
        Object maybeJson = task.getResult();
        if (maybeJson instanceof JSONObject) {
            return (JSONObject) maybeJson;
        } else {
            return null;
        }
    }

    /**
     * Executes the task on the calling thread before reading its result, so this blocks for as
     * long as the task takes.
     */
    private JSONObject readMp200Config(UpdateTask task) {
        task.execute();
        Object maybeJson = task.getResult();
        if (maybeJson instanceof JSONObject) {
            return (JSONObject) maybeJson;
        } else {
            logError("No readable config file on MP200");
            return null;
        }
    }

    /**
     * A null task or a non-JSON result gives null, as does a capabilities object with no
     * creditcard.processor. In each of these cases EMV is turned off and onReset runs before
     * returning.
     */
    String resolveProcessor(UpdateTask task) {
        logInfo("Executing merch capabilities task.");
        Object maybeJson = null;
        if (task != null) {
            task.execute();
            maybeJson = task.getResult();
        }
        if (maybeJson instanceof JSONObject) {
            logError("Got merchant capabilities, getting processor");
            merchantCapabilities = (JSONObject) maybeJson;
            String processor = getProcessor(merchantCapabilities);
            logError("processor = " + processor);
            if (processor == null) {
                logInfo("Processor is null");
                SdkState.emvEnabled = false;
                onReset();
                return null;
            }
            return processor;
        } else {
            logInfo("merchCapabilitiesTask returned bad results: " + maybeJson);
            SdkState.emvEnabled = false;
            onReset();
            return null;
        }
    }

    UpdateTask createMerchantCapabilitiesTask(boolean useUeCaps, boolean forceUpdate) {
        if (taskFactory == null) {
            taskFactory = new TaskFactory(this);
        }
        // The order is fixed: index 0 is useUeCaps and index 1 is forceUpdate.
        boolean[] params = new boolean[]{useUeCaps, forceUpdate};
        return taskFactory.createTask(self, DeviceCommand.GET_MERCHANT_CAPABILITIES, params, true);
    }

    UpdateTask createMp200ConfigTask() {
        // Needs taskFactory to exist already, from initUpdater or a create*Task call, or this
        // throws NullPointerException. createManifestTask has the same precondition.
        return taskFactory.createTask(self, DeviceCommand.GET_MP200_CONFIG, null, false);
    }

    UpdateTask createManifestTask(String processor) {
        Object[] params = new Object[]{processor};
        return taskFactory.createTask(self, DeviceCommand.GET_MANIFEST, params, true);
    }


    @Override
    String describeFile(String description) {
        // Markers are tested in a fixed order and the first match wins, with case-sensitive
        // matching. For example "x_tc_allcvm" gives "Terminal Configuration - All CVM", any other
        // _tc_ name gives "Tip Adjust", a _CardSel_ name containing "NO" anywhere gives
        // "Disabled", and a name with no marker gives an empty string.
        String desc = "";
        if (description.contains("_tc_")) {
            desc = "Terminal Configuration - ";
            if (description.contains("allcvm")) {
                desc += "All CVM";
            } else {
                desc += "Tip Adjust";
            }
            return desc;
        }
        if (description.contains("_fw_")) {
            desc += "Firmware";
            return desc;
        }

        if (description.contains("_app_")) {
            desc += "Base Application";
            return desc;
        }

        if (description.contains("_CardSel_")) {
            desc += "MSR Debit Selection - ";
            if (description.contains("NO")) {
                desc += "Disabled";
            } else {
                desc += "Enabled";
            }
            return desc;
        }

        if (description.contains("_logos_")) {
            desc += "Logos";
            return desc;
        }

        if (description.contains("_pub_")) {
            desc += "Resources File";
            return desc;
        }
        return desc;
    }

    private void reportProgress(String msg, String messageOnMP200, float progressPercent) {
        logInfo("Updating Progress: " + messageOnMP200);
        // The percent is passed through unchanged; onCancelled sends -3.0f here rather than a
        // value between 0 and 100.
        settings.onProgress(msg, messageOnMP200, progressPercent);

    }

    @Override
    void logInfo(String message) {
        super.logInfo(UpdateManager2.class.getSimpleName(), message);
    }

    @Override
    protected void logError(String message) {
        super.logError(UpdateManager2.class.getSimpleName(), message);
    }

    @Override
    protected void logInfo(String tag, String message) {
        super.logInfo(tag, message);
    }

    @Override
    protected void logError(String tag, String message) {
        super.logError(tag, message);
    }

    @Override
    public void onFinished() {
        // Reached from filterError on INVALID_FILE, and it only logs.
        logError("Invalid file detected");
    }

    /**
     * This will get either the capabilities, or the gateway info, and process it.
     *
     * @param useCapabilities determines if the capabilities should be returned
     * @param forceUpdate     passed on to the request thread
     */
    protected JSONObject getCapabilitiesOrInfo(boolean useCapabilities, boolean forceUpdate) throws MiddlewareException {
        // A null return means no cached value was available and a background thread has been
        // started. A MiddlewareException means the cached capabilities could not be parsed, or the
        // same kind of request is still running.
        logError("Getting " + ((useCapabilities) ? "capabilities" : "info"));
        if (useCapabilities) {
            if (SdkState.merchantCapabilities != null) {
                try {
                    // A new JSONObject is built from the cached capabilities on each call.
                    return new JSONObject(SdkState.merchantCapabilities);
                } catch (Exception ex) {
                    throw new MiddlewareException("Merchant capabilities not available");
                }
            } else if (isRunning(merchantCapabilitiesThread)) {
                throw new MiddlewareException("Merchant capabilites have already been requested, please wait for callback");
            }
            merchantCapabilitiesThread = new ForceUpdateThread(this, useCapabilities, forceUpdate);
            merchantCapabilitiesThread.start();
        } else {
            // The cached gateway status object is returned as it is, without a copy.
            if (SdkState.statusJson != null) {
                try {
                    return SdkState.statusJson;
                } catch (Exception ex) {
                    throw new MiddlewareException("Merchant capabilities not available");
                }
            } else if (isRunning(gatewayInfoThread)) {
                throw new MiddlewareException("Gateway info has already been requested, please wait for callback");
            }

            gatewayInfoThread = new VerifyUpdateThread(this, useCapabilities, forceUpdate);
            gatewayInfoThread.start();
        }
        return null;
    }

    @Override
    public void onComplete() {
        logError("onTaskFinished - name = ");
    }

    @Override
    public void onEvent(DeviceCommand callerName, Object arg) {
        logError("Got result from " + callerName);
        // A null result leaves SdkState untouched. Since fetchDeviceInfo clears ksnInfo first, it
        // then stays null, while deviceInfo keeps its earlier value.
        if (arg == null) {
            logError(tag3, "Resutl is null");
        } else {
            logError("Result = " + arg.toString());
            switch (callerName) {
                case GET_KSN_INFO:
                    // The result must be a HashMap, or this cast throws ClassCastException.
                    SdkState.ksnInfo = (HashMap) arg;
                    break;
                case GET_DEVICE_INFO:
                    SdkState.deviceInfo = (HashMap) arg;
                    break;
                default:
                    logError("Default condition hit");
                    break;
            }
        }
    }


    @Override
    public void onError(ErrorCodeException error, boolean disableEmv) {
        // Only logs; the disableEmv flag is reported but not acted on here.
        logError("Task Exception caught: " + error.getErrorCode());
        logError("Exception reason: " + error.getDetail());
        logError("Disable EMV? " + disableEmv);
    }


    @Override
    public void onResponse(JSONObject response) {
        // onResponse forwards merchant capabilities, onResult forwards gateway info, and onUeError
        // forwards errors to the middleware callback.
        callback2.onMerchantCapabilitiesReceived(response);
    }

    @Override
    public void onResult(JSONObject response) {
        callback2.onGatewayInfoReceived(response);
    }

    @Override
    public void onUeError(UE_ERROR response) {
        callback2.onError(response);
    }

    private String getProcessor(JSONObject object) {
        logError("Getting Processor.. ");
        String processor = null;
        try {
            // Expects an object shaped like {"creditcard":{"processor":"X"}}, which returns "X". A
            // missing key throws JSONException, which is logged, and null is returned.
            JSONObject creditCard = object.getJSONObject("creditcard");
            processor = creditCard.getString("processor");
        } catch (JSONException e) {
            logError("JSONException when getting processor from merch capabilities");
        }
        logInfo("Processor = " + processor);
        return processor;
    }


    // deletes the cached update files
    void clearUpdateFiles() {
        logError("Clearing update vars");
        // The transaction state in SdkState is reset first. Then each of the five cached JSON
        // files is deleted if it is present in SdkState.filesDir, not in the directory copied at
        // construction.
        SdkState.resetTransaction();
        if (SdkState.filesDir != null) {
            File f;
            File tempDir = new File(SdkState.filesDir);
            f = new File(tempDir, "cachedmp200config.json");
            if (f.exists()) {
                logError("deleting CACHED_MP200_CONFIG");
                f.delete();
            }

            f = new File(tempDir, "middlware_manifest.json");
            if (f.exists()) {
                logError("deleting MIDDLEWARE_MANIFEST");
                f.delete();
            }

            f = new File(tempDir, "merchconfig.json");
            if (f.exists()) {
                logError("deleting MERCH_CAPABILITIES_FILE");
                f.delete();
            }

            f = new File(tempDir, "userterminalconfig.json");
            if (f.exists()) {
                logError("deleting CACHED_VALID_CONFIG");
                f.delete();
            }

            f = new File(tempDir, "merchinfo.json");
            if (f.exists()) {
                logError("deleting MERCH_INFO_FILE");
                f.delete();
            }
        } else {
            logInfo("filesDir is null here. Cannot delete cached files");
        }
    }


    @Override
    public void onCancelled() {
        // Marks the SDK as updating and shows the reboot notice, using -3.0f as the progress
        // value.
        SdkState.updating = true; // set updating state to be updating
        reportProgress("Updating", "MP200 will now reboot. Please wait.", -3.0f);
    }

    @Override
    public void onReset() {
    }

    public void fetchDeviceInfo(boolean cachedOnly) {
        // Clearing the KSN first means a null result from its task leaves it null rather than
        // stale.
        SdkState.ksnInfo = null;
        UpdateTask ksnTask = createKsnInfoTask(waitLock);
        logError("Got KSN Task, executing");
        ksnTask.execute();
        logError("Waiting for ksnTask to complete");
        // Blocks until the KSN task releases the shared waitLock. The device-info request is made
        // only after that, so the two requests never overlap.
        waitForLock();
        logError("ksnTask completed");
        ksnTask = createDeviceInfoTask(waitLock);
        logError("Got KSN Task, executing deviceInfoTask");
        ksnTask.execute();
        waitForLock();
        logError("deviceInfoTask completed");
        String k;
        String v;
        if (SdkState.deviceInfo != null) {
            for (Object obj : SdkState.deviceInfo.keySet()) {
                k = (String) obj;
                // Every value in deviceInfo is cast to String; a value of another type throws
                // ClassCastException.
                v = (String) SdkState.deviceInfo.get(k);
                logError("Key = " + k + "   |  Value = " + v);
            }
        }
        if (SdkState.deviceInfo != null) {
            logError("Calling back deviceInfo = " + SdkState.deviceInfo.toString());
            // The map reaches statusHandler only when cachedOnly is true.
            if (cachedOnly) {
                statusHandler.onStatusMap(SdkState.deviceInfo);
            }
        }
    }

    void onConnectionChanged(boolean connected) {
        logError("Setting is connected " + connected + ", Is Updating? " + SdkState.isUpdating);
        // A disconnect while an update is running is reported through settings.onCancel2; at other
        // times it is ignored.
        if (!connected && (SdkState.isUpdating)) {
            settings.onCancel2();
        }
    }

    private boolean isRunning(Thread thread) {
        return (thread != null) && (thread.isAlive());
    }

    public void cancelUpdate() {
        logError("cancelUpdate called");
        logError("emv enabled? " + SdkState.emvEnabled);

        // Interrupting only asks each thread to stop, so the threads may still be finishing when
        // the files are cleared below.
        if (updaterThread != null) {
            updaterThread.interrupt();
        }
        if (workerThread != null) {
            workerThread.interrupt();
        }
        if (infoThread != null) {
            infoThread.interrupt();
        }
        if (downloadThread != null) {
            downloadThread.interrupt();
        }
        clearUpdateFiles();
        SdkState.isUpdating = false;
        // After the cached files are cleared and the flags reset, statusHandler.onReady is called.
        SdkState.bypassNextConnectUpdate = true;
        statusHandler.onReady();
    }

    /**
     * Handles error codes from the device that need special treatment.
     *
     * @param error the error code received
     */
    void filterError(UpdateError error) {
        logError("error received: " + error);
        switch (error) {
            case INVALID_FILE:
                onFinished();
                break;
            // INVALID_PARAMETER and INVALID_COMMAND report a failed update and release waitLock,
            // so a caller blocked in waitForLock, such as fetchDeviceInfo, can continue.
            case INVALID_PARAMETER:
                onUpdateResult(false);
                notifyWaitLock();
                break;
            case UPDATE_ALREADY_STARTED:
                reportError(error, error.message);
                break;
            case INVALID_COMMAND:
                onUpdateResult(false);
                notifyWaitLock();
                break;
            case INVALID_KEY:
            case UNKNOWN_B_ERROR:
                // Both key errors are handled the same way, and they only act while a KSN request
                // is pending. Any other error not listed above is ignored.
                logError("Got invalid key. waitingKSN: " + waitingForKsn);
                if (waitingForKsn) {
                    onStepProgress(0, "FFFFFFFFFFFFFFFFFFFF", false);
                }
                break;
            default:
                break;
        }
    }

}
